package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.VaultOps

// One press: switch a person between Read Only and Can Edit, then refresh the
// list from the reply so the toggle shows the truth, and say which way it went.
// Any failure, a missing share id included, shows as an error line.
suspend fun setCanEditAndReport(
    ops: VaultOps, entry: VaultOps.VEntry, mid: Long, on: Boolean, c: Ctx,
    listState: MutableState<List<Map<String, Any?>>>, errState: MutableState<String?>,
) {
    try {
        val shareId = entry.shareId!!
        val r = ops.setCanEdit(shareId, mid, on)
        // The list is set before the note, so if reading the reply fails, no success note shows,
        // only the error line.
        listState.value = jobjs(r["people"])
        c.note(if (on) "They Can Edit it Now" else "Read Only Now")
    } catch (e: Exception) {
        errState.value = VaultOps.errText(e)
    }
}
