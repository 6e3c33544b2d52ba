package com.obbetro.app

import androidx.compose.runtime.MutableState
import com.obbetro.app.ui.StarToggleRules
import com.obbetro.shared.J

// Star/unstar: toggle on the server, then flip the star locally on the
// open card and print the confirmation line.
suspend fun MainActivity.toggleStar(
    i: Map<String, Any?>,
    on: Boolean,
    open: MutableState<Map<String, Any?>?>,
) {
    // If this call throws, the local star and the note are skipped.
    w("PUT", "/api/items/${i["id"]}/star", StarToggleRules.body(on))
    open.value = J.obj().also { c ->
        c.putAll(i)
        // Only the copy changes; i keeps its old star.
        c["star"] = on
    }
    note(StarToggleRules.toast(on))
}
