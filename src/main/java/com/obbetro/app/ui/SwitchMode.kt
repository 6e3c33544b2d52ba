/*
 * Switches the vault's mode using the entered passphrases, question, answer and confirmation, then
 * posts a note and closes the dialog with true; failures fill err instead.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

import com.obbetro.app.VaultOps

// Switches the vault between locked and encrypted mode, then closes the dialog.
internal suspend fun switchMode(ops: VaultOps, c: Ctx, toEnc: Boolean, onClose: (Boolean) -> Unit,
                                busy: MutableState<Boolean>, err: MutableState<String?>,
                                p1: MutableState<String>, p2: MutableState<String>, q: MutableState<String>,
                                a: MutableState<String>, ack: MutableState<Boolean>) {
    busy.value = true; err.value = null
    try {
        ops.switchMode(p1.value, p2.value, q.value, a.value, ack.value)
        // toEnc is not passed to the switch; it only picks this message.
        c.note(if (toEnc) "Your Vault is Now Encrypted" else "Your Vault is Now Locked")
        // Reached only when the switch succeeded; on error the dialog stays open.
        onClose(true)
    } catch (e: Exception) {
        err.value = VaultOps.errText(e)
    } finally {
        busy.value = false
    }
}
