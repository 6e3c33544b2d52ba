package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault
import com.obbetro.app.VaultOps

// run the share step. share the entry with the typed e-mail address and tell
// the caller it is done. a failure shows a calm line instead of crashing.
suspend fun shareVaultEntry(
    ops: VaultOps, list: Vault.VList, entry: VaultOps.VEntry,
    onDone: () -> Unit,
    busy: MutableState<Boolean>, err: MutableState<String?>, email: MutableState<String>,
) {
    busy.value = true; err.value = null
    try {
        ops.share(list, entry, email.value)
        // Reached only when share returns, so a failure keeps the typed address for another try.
        onDone()
    } catch (e: Exception) {
        err.value = VaultOps.errText(e)
    } finally {
        busy.value = false
    }
}
