/*
 * Saves the theme on the user record; on any failure other than cancellation, it writes old back
 * to the theme preference and themeKey, then toasts the error text.
 */
package com.obbetro.app

import com.obbetro.app.ui.SettingsRules
import com.obbetro.shared.J
import java.util.concurrent.CancellationException

/** Saves the theme with PATCH /api/users/{uid}; restores the old theme on error. */
class ThemeChangeAction(
    private val activity: MainActivity, private val uid: Long?, private val k: String, private val old: String,
) {
    suspend fun run() {
        try {
            activity.w("PATCH", "/api/users/$uid", J.obj("theme" to k))
            activity.note("Theme: ${SettingsRules.themeLabel(k)}")
        } catch (e: Exception) {
            // Rethrowing cancellation skips the rollback and keeps the new theme locally.
            if (e is CancellationException) throw e
            activity.prefs().edit().putString("theme", old).apply(); activity.themeKey.value = old
            activity.toast(activity.errText(e))
        }
    }
}
