package com.obbetro.app

import com.obbetro.shared.J

/** Saves the item's whole step list back to the server. */
suspend fun MainActivity.saveSteps(item: Map<String, Any?>, steps: List<Any?>) {
    // The list is sent as one value, so callers must pass every step, not just the changed ones.
    w("PATCH", "/api/items/${item["id"]}", J.obj("steps" to steps))
}
