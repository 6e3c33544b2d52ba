/*
 * Suspends for 700 ms, then puts the hit into the caller's open state.
 */
package com.obbetro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Fly-open the hit after ~700ms.
suspend fun MainActivity.openAfterDelay(hit: Map<String, Any?>, open: MutableState<Map<String, Any?>?>) {
    // If the coroutine is cancelled during this wait, the hit is never opened.
    delay(700)
    open.value = hit
}
