/*
 * Starts password recovery, then moves the gate to the code-entry stage.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.AppLock

suspend fun appLockGateForgot(lock: AppLock, sentTo: MutableState<String>, stage: MutableState<String>) {
    val res = lock.forgot()
    // A missing sent_to key yields an empty string.
    sentTo.value = (res["sent_to"] ?: "").toString()
    stage.value = "code"
}
