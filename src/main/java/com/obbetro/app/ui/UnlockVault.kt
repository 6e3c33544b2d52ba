/*
 * Unlocks the vault with the typed password, holding busy true while it runs and turning any
 * exception into error text. The first overload marks the vault open. The second checks the
 * password first and calls onOpen only when no biometric offer is pending.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault
import com.obbetro.app.VaultCodec
import com.obbetro.app.VaultOps

// failText is the vault screen's own error-text mapping
internal suspend fun unlockVault(vault: Vault, busy: MutableState<Boolean>, err: MutableState<String?>, pass: MutableState<String>, open: MutableState<Boolean>, offerBio: MutableState<Boolean>, failText: (Exception) -> String?) {
  busy.value = true; err.value = null
  try {
    vault.unlock(pass.value)
    open.value = true
    // Offer only when biometrics are available and not yet saved.
    offerBio.value = vault.bioAvailable() && !vault.bioSaved()
  } catch (e: Exception) { err.value = failText(e) }
  finally { busy.value = false }
}

internal suspend fun unlockVault(
    vault: Vault, onOpen: () -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String?>,
    pass: androidx.compose.runtime.MutableState<String>,
    offerBio: androidx.compose.runtime.MutableState<Boolean>,
) {
    busy.value = true
    err.value = null
    try {
        VaultCodec.checkPass(pass.value)
        vault.unlock(pass.value)
        // Returns early with the password kept so enableVaultBio can read it; onOpen is not
        // called.
        if (vault.bioAvailable() && !vault.bioSaved()) { offerBio.value = true; return }
        pass.value = ""
        onOpen()
    } catch (e: Exception) {
        err.value = VaultOps.errText(e)
        // Cleared on every failure, including a checkPass rejection.
        pass.value = ""
    } finally {
        // Also runs after the early return.
        busy.value = false
    }
}
