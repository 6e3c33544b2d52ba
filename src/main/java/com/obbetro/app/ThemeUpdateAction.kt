package com.obbetro.app

import com.obbetro.shared.J

// saves your theme choice to the account
suspend fun MainActivity.updateTheme(uid: Any, next: String) {
    w("PATCH", "/api/users/$uid", J.obj("theme" to next))
}
