/*
 * Enables biometric unlock from the typed password, then clears the password and withdraws the
 * biometric offer.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.obbetro.app.Vault

internal suspend fun enableVaultBio(vault: Vault, activity: FragmentActivity, pass: MutableState<String>, offerBio: MutableState<Boolean>) {
  vault.enableBio(activity, pass.value)
  // Skipped if enableBio throws.
  pass.value = ""; offerBio.value = false
}
