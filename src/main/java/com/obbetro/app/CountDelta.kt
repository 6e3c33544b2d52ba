package com.obbetro.app

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J
import com.obbetro.shared.o

/** Changes the item's counter by delta and shows the updated item. */
suspend fun MainActivity.countDelta(item: Map<String, Any?>, delta: Int,
                                    open: MutableState<Map<String, Any?>?>) {
    val resp = w("POST", "/api/items/${item["id"]}/count",
        J.obj("delta" to delta)) as Map<String, Any?>
    // open keeps its previous value when o(resp["item"]) yields null.
    o(resp["item"])?.let { open.value = it }
}
