/*
 * Unlocks the vault through biometrics; open follows the returned result, and an exception becomes
 * error text while open stays unchanged.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.obbetro.app.Vault

// failText is the vault screen's own error-text mapping
internal suspend fun unlockVaultWithBio(vault: Vault, activity: FragmentActivity, open: MutableState<Boolean>, err: MutableState<String?>, failText: (Exception) -> String?) {
  try {
    val ok = vault.unlockBio(activity)
    open.value = ok
  } catch (e: Exception) { err.value = failText(e) }
}
