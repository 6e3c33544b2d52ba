package com.obbetro.app

import com.obbetro.shared.J

/** Takes [did] back off a counted item's count. */
internal suspend fun MainActivity.undoCount(i: Map<String, Any?>, did: Long) {
    // Negating did reverses the earlier change: did of 3 sends delta -3.
    w("POST", "/api/items/${i["id"]}/count", J.obj("delta" to -did))
}
