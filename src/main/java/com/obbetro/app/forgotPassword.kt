package com.obbetro.app

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

internal suspend fun forgotPassword(a: MainActivity, email: String, err: MutableState<String?>, notice: MutableState<String?>) {
    // The outcome is ignored; the same notice is shown either way.
    runCatching { a.app.api.ok("POST", "/api/auth/forgot", J.obj("email" to email)) }
    // err is cleared even when the request failed, so no failure ever shows.
    err.value = null
    notice.value = "If this email has an account, a reset link is on its way."
}
