package com.obbetro.app

/** Puts the given order back on the list. */
internal suspend fun MainActivity.reorderList(lid: Long?, u: Map<String, Any?>) {
    // This is the same request the roll-over undo sends to put an order back.
    w("PUT", "/api/lists/$lid/order", u)
}
