package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.o
import com.obbetro.shared.s

/** Checks an item done and toasts the item's text as the server returns it. */
internal class MarkItemDone(private val c: Ctx, private val id: Long, private val text: String) {
    suspend fun run() {
        val res = c.w("PATCH", "/api/items/$id", J.obj("checked" to true))
        // Uses the local text when the response yields no item text.
        c.toast("Done: ${s(o(res["item"])?.get("text")) ?: text}")
    }
}
