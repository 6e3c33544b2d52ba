/*
 * Stops sharing an entry with the chosen ids or with everyone, but only once the confirmation flag
 * ack is set; progress goes to busy and failures to err.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

import com.obbetro.app.Vault
import com.obbetro.app.VaultOps

// Stops sharing the entry with the given ids, or with everyone.
internal suspend fun stopSharing(ops: VaultOps, list: Vault.VList, entry: VaultOps.VEntry, ids: List<Long>, everyone: Boolean, c: Ctx, onDone: () -> Unit,
                                 busy: MutableState<Boolean>, err: MutableState<String?>, ack: MutableState<Boolean>) {
    busy.value = true; err.value = null
    try {
        // Throwing keeps the unconfirmed case on the same error path, so its message shows in err.
        if (!ack.value) throw IllegalArgumentException("Tick the Box to Confirm First.")
        ops.stop(list, entry, ids, everyone)
        c.note(if (everyone) "Not Shared Any More" else "Stopped Sharing")
        onDone()
    } catch (e: Exception) {
        err.value = VaultOps.errText(e)
    } finally {
        busy.value = false
    }
}
