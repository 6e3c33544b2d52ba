/*
 * Fetches the list's snapshot at time t and puts it in the preview state.
 */
package com.obbetro.app

import androidx.compose.runtime.MutableState

@Suppress("UNCHECKED_CAST")
suspend fun loadPreview(activity: MainActivity, id: Long, t: Long, preview: MutableState<Map<String, Any?>?>) {
    // A response that is not a map throws ClassCastException before the preview changes.
    val r = activity.app.repo.get("/api/lists/" + id + "/snapshots/at?t=" + t) as Map<String, Any?>
    preview.value = r
}
