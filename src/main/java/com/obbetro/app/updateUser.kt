package com.obbetro.app

import com.obbetro.shared.J

/** Patch a user and merge the changes into the session user. */
suspend fun MainActivity.updateUser(uid: Long?, b: Map<String, Any?>, m: String) {
    w("PATCH", "/api/users/$uid", b)
    // After the PATCH, b's keys overwrite the cached user and userJson is rewritten.
    app.session.user?.toMutableMap()?.let {
        it.putAll(b)
        app.session.userJson = J.str(it)
    }
    note(m)
}
