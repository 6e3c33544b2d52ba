/*
 * Deletes a list only once the acknowledgement is ticked, keeping busy set throughout and turning
 * any failure into err text.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault
import com.obbetro.app.VaultOps

/** Ack-gated list delete: failure -> err; completion -> onDone. */
suspend fun deleteListAction(
    ops: VaultOps,
    list: Vault.VList,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    ack: MutableState<Boolean>,
) {
    busy.value = true; err.value = null
    try {
        // An unticked box throws here, so it is reported through err like a failed delete.
        require(ack.value) { "Tick \"I understand this can't be undone\" first." }
        ops.deleteList(list)
        onDone()
    } catch (e: Exception) {
        err.value = VaultOps.errText(e)
    } finally {
        busy.value = false
    }
}
