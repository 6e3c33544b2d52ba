package com.obbetro.app.ui

import com.obbetro.app.Vault

private suspend fun lockVault(vault: Vault, open: androidx.compose.runtime.MutableState<Boolean>) {
    // open becomes false only if lock returns without throwing.
    vault.lock(); open.value = false
}
