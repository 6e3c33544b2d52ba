/*
 * Saves the accent on the user record; on any failure other than cancellation, it writes old back
 * to the accent preference and accentKey, then toasts the error text.
 */
package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.Themes
import java.util.concurrent.CancellationException

/** Saves the accent with PATCH /api/users/{uid}; restores the old accent on error. */
class AccentChangeAction(
    private val activity: MainActivity, private val uid: Long?, private val k: String, private val old: String,
) {
    suspend fun run() {
        try {
            activity.w("PATCH", "/api/users/$uid", J.obj("accent" to k))
            // A null label shows as "Theme Color".
            activity.note("Accent: ${Themes.accentLabel(k) ?: "Theme Color"}")
        } catch (e: Exception) {
            // Rethrowing cancellation skips the rollback and keeps the new accent locally.
            if (e is CancellationException) throw e
            activity.prefs().edit().putString("accent", old).apply(); activity.accentKey.value = old
            activity.toast(activity.errText(e))
        }
    }
}
