/*
 * Unlocks with the typed password; the field is cleared only if unlock returns normally.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.AppLock

suspend fun appLockGateUnlock(lock: AppLock, pass: MutableState<String>) {
    lock.unlock(pass.value)
    pass.value = ""
}
