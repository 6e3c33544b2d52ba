/*
 * Asks the server to unpin list id, then increments the shared tick.
 */
package com.obbetro.app

import com.obbetro.shared.J.obj

internal suspend fun MainActivity.removeListPin(id: Long) {
    w("POST", "/api/pins/remove", obj("kind" to "list", "ref_id" to id))
    tick.intValue++
}
