/*
 * Passes the entered email to backupSend and stores the returned string in sent.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.VaultOps

internal suspend fun vaultBackupSend(ops: VaultOps, email: MutableState<String>, sent: MutableState<String>) {
    sent.value = ops.backupSend(email.value)
}
