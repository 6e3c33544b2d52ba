/*
 * Restores a list to the snapshot instant in at, signalling progress through busy and failures
 * through err for the caller's UI.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

import com.obbetro.app.Vault
import com.obbetro.app.VaultOps

// Restores the selected snapshot.
internal suspend fun restoreSnapshot(ops: VaultOps, list: Vault.VList, c: Ctx, onRestored: () -> Unit,
                                     busy: MutableState<Boolean>, err: MutableState<String?>, at: MutableState<Long?>) {
    busy.value = true; err.value = null
    try {
        // A null at throws here and ends up in err.
        ops.restore(list, at.value!!)
        c.note("Restored to ${fmtWhen(at.value!!)}")
        onRestored()
    } catch (e: Exception) {
        err.value = VaultOps.errText(e)
    } finally {
        busy.value = false
    }
}
