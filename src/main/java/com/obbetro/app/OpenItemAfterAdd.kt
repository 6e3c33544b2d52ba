package com.obbetro.app

import androidx.compose.runtime.MutableState
import com.obbetro.app.ui.TypedAdd
import com.obbetro.shared.o

// Adds a plain item and opens the item the server returns.
suspend fun MainActivity.openItemAfterAdd(id: Long, t: String, d: Map<String, Any?>, open: MutableState<Map<String, Any?>?>) {
    // Only the pair's first part, the body, is sent.
    val p = TypedAdd.plainBody(t, d, false).first
    val hit = o(w("POST", "/api/lists/$id/items", p)["item"])
    // A reply without an item object leaves open unchanged.
    if (hit != null) {
        open.value = hit
    }
}
