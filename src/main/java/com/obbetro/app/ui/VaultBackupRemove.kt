/*
 * Removes the backup email, then shows a note and calls onChanged.
 */
package com.obbetro.app.ui

import com.obbetro.app.VaultOps

internal suspend fun vaultBackupRemove(ops: VaultOps, c: Ctx, onChanged: () -> Unit) {
    ops.backupRemove()
    c.note("Backup email removed")
    onChanged()
}
