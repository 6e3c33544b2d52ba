/*
 * Runs one unlock attempt with the entered passphrase, keeping busy true until it ends and turning
 * any Exception into failure text in err.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault

/** Unlocks the vault with the entered passphrase, then offers biometrics or finishes. */
suspend fun lockGateUnlock(
    vault: Vault,
    canBio: Boolean,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    pass: MutableState<String>,
    offerBio: MutableState<Boolean>,
    onOpen: () -> Unit,
) {
    busy.value = true; err.value = null
    try {
        vault.unlock(pass.value)
        // Offers biometrics only if canBio holds and none is saved yet; otherwise finishes at
        // once.
        if (canBio && !vault.bioSaved()) offerBio.value = true
        else done(onOpen, pass, offerBio)
    } catch (e: Exception) { err.value = failText(e) }
    finally { busy.value = false }
}
