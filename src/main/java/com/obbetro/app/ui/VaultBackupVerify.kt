/*
 * Submits the entered code to backupVerify; the note and onClose run only if it does not throw.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.VaultOps

internal suspend fun vaultBackupVerify(ops: VaultOps, c: Ctx, onClose: () -> Unit, code: MutableState<String>) {
    ops.backupVerify(code.value)
    c.note("Backup Email Saved")
    onClose()
}
