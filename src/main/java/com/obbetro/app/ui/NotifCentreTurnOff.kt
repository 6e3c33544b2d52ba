/*
 * Asks the server to turn off every notification of the Off dialog's channel, then closes the
 * dialog and reloads.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J
import java.util.concurrent.CancellationException

// Turn off all notifications of one channel.
internal suspend fun notifCentreTurnOff(c: Ctx, d: NcDlg, w: String, reload: () -> Unit, dlg: MutableState<NcDlg?>) {
    try {
        c.app.api.ok("POST", "/api/notifications/off", J.obj("channel" to (d as NcDlg.Off).ch))
        c.note("All $w off")
    } catch (e: Exception) {
        // Cancellation skips closing and reloading.
        if (e is CancellationException) throw e
        c.toast(c.errText(e))
    }
    dlg.value = null
    reload()
}
