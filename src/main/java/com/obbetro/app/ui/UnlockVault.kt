package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault

// failText is the vault screen's own error-text mapping
internal suspend fun unlockVault(vault: Vault, busy: MutableState<Boolean>, err: MutableState<String?>, pass: MutableState<String>, open: MutableState<Boolean>, offerBio: MutableState<Boolean>, failText: (Exception) -> String?) {
  // Clears the previous error before each attempt.
  busy.value = true; err.value = null
  try {
    vault.unlock(pass.value)
    open.value = true
    // Offered only when biometrics are available but not yet saved.
    offerBio.value = vault.bioAvailable() && !vault.bioSaved()
  } catch (e: Exception) { err.value = failText(e) }
  finally { busy.value = false }
}
