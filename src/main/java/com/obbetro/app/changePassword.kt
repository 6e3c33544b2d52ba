package com.obbetro.app

import com.obbetro.shared.J

/** Change password, which signs out other devices. */
suspend fun MainActivity.changePassword(cur: String, nw: String) {
    // nw goes into both password and confirm, so they always match.
    w("PATCH", "/api/me/security", J.obj("current_password" to cur, "password" to nw, "confirm" to nw))
    note("Password Changed. Other Devices Are Signed Out.")
}
