package com.obbetro.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Disconnect a connected delivery channel after the user confirms (NcDlg.Remove): WhatsApp removes
// the number, the others disconnect, then the centre reloads.
internal suspend fun removeNotifChannel(
    c: Ctx,
    d: NcDlg,
    wa: Boolean,
    w: String,
    reload: () -> Unit,
    dlg: MutableState<NcDlg?>,
) {
    // The cast throws if d is not NcDlg.Remove; that lands in the catch and shows as a toast like
    // any request error.
    try {
        c.app.api.ok("DELETE", "/api/notifications/" + (d as NcDlg.Remove).ch)
        c.note(if (wa) "WhatsApp number removed" else "$w disconnected")
    } catch (e: Exception) { if (e is CancellationException) throw e; c.toast(c.errText(e)) }
    // The dialog closes and the centre reloads even when the request failed, so the screen shows
    // the server's current state.
    dlg.value = null
    reload()
}

// Reload the notification centre; any failure is ignored here.
internal suspend fun reloadNotifs(c: Ctx, st: MutableState<Map<String, Any?>?>, err: MutableState<String?>, gen: MutableIntState) {
    // Any failure from the load is swallowed, so a failed reload never reaches the caller.
    runCatching { notifCentreLoad(c, st, err, gen) }
}
