package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.obbetro.app.data.Api

/** Countdowns load from their own endpoint. `list == null` means "not
 *  loaded yet"; `emptyList()` after a 404 means the feature is gone
 *  (see [Design.cdGone]). */
object CdStore {
    val list = mutableStateOf<List<Map<String, Any?>>?>(null)

    /** Whether countdown kinds are on; off until a load says otherwise. */
    val kinds = mutableStateOf(false)

    suspend fun load(c: Ctx): List<Map<String, Any?>> {
        try {
            // A body that isn't a JSON object throws ClassCastException, which the catch below
            // doesn't handle, and both states stay unchanged.
            val r = c.get("/api/countdowns") as Map<String, Any?>
            val items = jobjs(r["countdowns"])
            kinds.value = CdRules.kindsOn(r, items)
            list.value = items
            return items
        } catch (e: Api.HttpError) {
            // Only a 404 marks the feature gone; other HTTP errors leave list as it was, and every
            // error is rethrown.
            if (e.status == 404) {
                Design.cdGone.value = true
                list.value = emptyList()
            }
            throw e
        }
    }
}
