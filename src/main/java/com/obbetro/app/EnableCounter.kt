package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.o
import com.obbetro.shared.s

// Turn counter mode on for this todo and say so, preferring the text of the
// item the server returns.
suspend fun MainActivity.enableCounter(i: Map<String, Any?>) {
    val r = w("PATCH", "/api/items/${i["id"]}", J.obj("counter" to true))
    val text = s(o(r["item"])?.get("text"))
    // Falls back to the text already on i when the reply has no item text.
    note("${text ?: i["text"]} is a counter now: tick it to count")
}
