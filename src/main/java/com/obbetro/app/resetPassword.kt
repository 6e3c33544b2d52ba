/*
 * Sets a new password from a reset link, sending the same value as password and confirm, and
 * reports the result through the given states.
 */
package com.obbetro.app

import androidx.compose.runtime.MutableState
import com.obbetro.app.ui.AppLink
import com.obbetro.shared.J

internal suspend fun resetPassword(a: MainActivity, L: AppLink, pw: String, busy: MutableState<Boolean>, err: MutableState<String?>, notice: MutableState<String?>) {
    busy.value = true; err.value = null
    try {
        // The cast sits inside try, so a non-Reset link becomes error text.
        a.app.api.ok("POST", "/api/auth/reset", J.obj("token" to (L as AppLink.Reset).token, "password" to pw, "confirm" to pw))
        a.signedOutLink.value = null
        notice.value = "Password changed"
    } catch (e: Exception) { err.value = a.errText(e) } finally { busy.value = false }
}
