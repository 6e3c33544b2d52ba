/*
 * Turns the lock on with the typed password, clears the field, then shows a note.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.AppLock

// Turn the app lock on
suspend fun appLockSettingsTurnOn(
    lock: AppLock,
    c: Ctx,
    pass: MutableState<String>,
) {
    // The second argument is fixed at 180 rather than chosen by the caller.
    lock.turnOn(pass.value, 180)
    pass.value = ""
    c.note("App Lock On")
}
