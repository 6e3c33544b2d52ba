package com.obbetro.app

import com.obbetro.shared.J

/** Adds one to a counted item's count. */
internal suspend fun MainActivity.addOne(i: Map<String, Any?>) {
    // Sends a relative delta of one, not an absolute count.
    w("POST", "/api/items/${i["id"]}/count", J.obj("delta" to 1))
}
