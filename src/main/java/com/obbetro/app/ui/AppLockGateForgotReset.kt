package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.AppLock

// Reset the password with the ticket, then go back to the password stage
suspend fun appLockGateForgotReset(
    lock: AppLock,
    ticket: MutableState<String>,
    pass: MutableState<String>,
    stage: MutableState<String>,
) {
    // If the reset throws, the typed password is kept and the stage stays "reset".
    lock.forgotReset(ticket.value, pass.value)
    pass.value = ""
    stage.value = "pass"
}
