package com.obbetro.app

import com.obbetro.shared.J

// Saves the new list order; undo puts the previous order back.
internal suspend fun MainActivity.moveListOrder(ids: List<Any?>, prev: List<Any?>) {
    // Sends the full id list in its new order, not a single move.
    w("PUT", "/api/lists/order", J.obj("ids" to ids))
    undo("List moved") {
        // Undo resends the whole earlier order rather than reversing one move.
        w("PUT", "/api/lists/order", J.obj("ids" to prev))
    }
}
