/*
 * Reloads the state and, for the Telegram picker, seeds the message line from the saved lists with
 * a false error flag.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Reload, then for Telegram seed the message line from the saved lists.
internal suspend fun notifCentreTelegramLine(
    c: Ctx,
    st: MutableState<Map<String, Any?>?>,
    err: MutableState<String?>,
    gen: MutableIntState,
    dlg: NcDlg,
    tgMsg: MutableState<Pair<String, Boolean>?>,
) {
    runCatching { notifCentreLoad(c, st, err, gen) }
    // This cast throws unless dlg is NcDlg.Pick; with no saved line, tgMsg becomes null.
    if ((dlg as NcDlg.Pick).ch == "telegram") {
        val defLine = st.value?.let { NotifRules.savedLine(jobjs(it["lists"])) }
        tgMsg.value = defLine?.let { Pair(it, false) }
    }
}
