package com.obbetro.app

import com.obbetro.shared.J

/** Saves the display name with PATCH /api/me. */
class DisplayNameAction(private val activity: MainActivity, private val n: String) {
    /**
     * Errors are not caught here, so they reach the caller.
     */
    suspend fun run() { activity.w("PATCH", "/api/me", J.obj("display_name" to n)) }
}
