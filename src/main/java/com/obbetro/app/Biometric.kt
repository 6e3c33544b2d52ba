/*
 * Puts an action behind a biometric or device-credential prompt. When neither is usable, confirm
 * runs the callback at once. Otherwise it shows a prompt and runs the callback only after
 * authentication succeeds.
 */
package com.obbetro.app

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Biometric/credential gate for destructive actions.
 *  Runs the action directly when no auth is available — never blocks use. */
object Biometric {
    fun confirm(a: FragmentActivity, title: String, ok: () -> Unit) {
        // Any status other than success, such as missing hardware or nothing enrolled, skips the
        // prompt and runs ok immediately.
        if (BiometricManager.from(a)
                .canAuthenticate(BIOMETRIC_WEAK or DEVICE_CREDENTIAL) != BiometricManager.BIOMETRIC_SUCCESS
        ) { ok(); return }
        val exec = ContextCompat.getMainExecutor(a)
        BiometricPrompt(a, exec, object : BiometricPrompt.AuthenticationCallback() {
            // Only success calls ok, so errors or cancelling the prompt leave the action unrun.
            override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = ok()
        }).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
                .build()
        )
    }
}
