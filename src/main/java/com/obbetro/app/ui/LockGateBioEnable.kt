package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.obbetro.app.Vault

/** Enables biometric unlock with the entered passphrase, ignoring failures, then finishes. */
suspend fun lockGateBioEnable(
    vault: Vault,
    activity: FragmentActivity,
    pass: MutableState<String>,
    onOpen: () -> Unit,
    offerBio: MutableState<Boolean>,
) {
    // Catching Throwable means even errors from enableBio never stop lockGateDone from running.
    try { vault.enableBio(activity, pass.value) } catch (e: Throwable) {}
    done(onOpen, pass, offerBio)
}
