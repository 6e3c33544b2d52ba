/*
 * Sends PUT to child m's app-lock path with the entered passcode and delay, then dismisses and
 * passes a note that the lock is on.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

internal suspend fun turnOnKidAppLock(
    c: Ctx,
    m: Map<String, Any?>,
    onDismiss: () -> Unit,
    name: String,
    passcodeState: MutableState<String>,
    delayState: MutableState<Long>,
) {
    val path = "/api/users/${m["id"]}/app-lock"
    c.w(
        "PUT",
        path,
        J.obj(
            "passcode" to passcodeState.value,
            "delay_sec" to delayState.value,
        ),
    )
    // If c.w throws, neither onDismiss nor the note runs.
    onDismiss()
    c.note("App Lock is on for $name")
}
