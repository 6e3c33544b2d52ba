package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

import com.obbetro.app.Vault

// After unlocking, tries to enable biometric unlock with the entered passphrase; a failure
// is ignored. Then clears the passphrase, hides the offer and opens the vault.
internal suspend fun unlockBio(vault: Vault, c: Ctx, pass: MutableState<String>, offerBio: MutableState<Boolean>, onOpen: () -> Unit) {
    // runCatching discards any failure, so the vault opens whether or not biometric setup worked.
    runCatching { vault.enableBio(c.activity, pass.value) }   // best-effort
    // Cleared only after enableBio has read it.
    pass.value = ""; offerBio.value = false
    onOpen()
}
