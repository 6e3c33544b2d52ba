/*
 * Reloads the notification state, then, if channel k reads as linked, clears the pending link wait
 * and opens the picker for k.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Reload and open the picker once the channel is linked.
internal suspend fun notifCentreLinkCheck(
    k: String,
    c: Ctx,
    st: MutableState<Map<String, Any?>?>,
    err: MutableState<String?>,
    gen: MutableIntState,
    awaitLink: MutableState<String?>,
    dlg: MutableState<NcDlg?>,
) {
    runCatching { notifCentreLoad(c, st, err, gen) }
    // A null state counts as not linked, which leaves awaitLink unchanged.
    val linked = st.value?.let { NotifRules.linked(NotifRules.ch(it, k)) } ?: false
    if (linked) {
        awaitLink.value = null
        dlg.value = NcDlg.Pick(k)
    }
}
