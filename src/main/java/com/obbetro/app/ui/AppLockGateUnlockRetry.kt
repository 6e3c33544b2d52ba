package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.AppLock

// Unlock with the entered password, then clear the field
suspend fun appLockGateUnlockRetry(lock: AppLock, pass: MutableState<String>) {
    // If unlock throws, the entered password stays in the field.
    lock.unlock(pass.value)
    pass.value = ""
}
