/*
 * Locks the vault and marks the vault screen closed; the three-argument overload also clears the
 * current list.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault

internal suspend fun lockVault(vault: Vault, open: MutableState<Boolean>, cur: MutableState<Vault.VList?>) {
  vault.lock(); open.value = false; cur.value = null
}

private suspend fun lockVault(vault: Vault, open: androidx.compose.runtime.MutableState<Boolean>) {
    vault.lock(); open.value = false
}
