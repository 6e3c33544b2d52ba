package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.AppLock

// Verify the code; the returned ticket is kept for the reset stage
suspend fun appLockGateForgotVerify(
    lock: AppLock,
    code: MutableState<String>,
    ticket: MutableState<String>,
    stage: MutableState<String>,
) {
    // The code is trimmed first. If verification throws, the ticket and stage stay unchanged.
    ticket.value = lock.forgotVerify(code.value.trim())
    stage.value = "reset"
}
