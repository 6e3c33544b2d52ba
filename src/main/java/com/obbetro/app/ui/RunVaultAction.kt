package com.obbetro.app.ui

import com.obbetro.app.VaultOps

// Run a vault action; surface any failure as a toast.
internal suspend fun runVaultAction(block: suspend () -> Unit, c: Ctx) {
    // Only Exception is caught, so Errors still reach the caller.
    try { block() } catch (e: Exception) { c.toast(VaultOps.errText(e)) }
}
