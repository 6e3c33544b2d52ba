package com.obbetro.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obbetro.app.data.Api
import com.obbetro.shared.J
import com.obbetro.shared.s
import java.util.concurrent.CancellationException

/** Fire a test message and echo the server result under the button. */
suspend fun notifCentreTelegramTest(
    c: Ctx,
    tgMsg: MutableState<Pair<String, Boolean>?>,
    tgSending: MutableState<Boolean>,
    st: MutableState<Map<String, Any?>?>,
    err: MutableState<String?>,
    gen: MutableIntState,
) {
    // Cancellation is rethrown after clearing the in-flight flag.
    try {
        // A non-map response throws a ClassCastException, which is handled as a failure below.
        val r = c.app.api.ok("POST", "/api/notifications/telegram/test", J.obj()) as Map<*, *>
        tgMsg.value = Pair(s(r["message"]) ?: "Test sent. Check Telegram.", false)
    } catch (e: Exception) {
        // Kotlin's coroutine CancellationException is this same class, so coroutine cancellation
        // is caught here.
        if (e is CancellationException) {
            tgSending.value = false
            throw e
        }
        val text = c.errText(e).ifBlank { "Could not send the test. Try again in a minute." }
        tgMsg.value = Pair(text, true)
        // A 409 conflict triggers a reload of the state.
        if (e is Api.HttpError && e.status == 409) {
            // Reload failures are ignored so the error message stays shown.
            runCatching { notifCentreLoad(c, st, err, gen) }
        }
    }
    // Reached after success and after non-cancellation failures.
    tgSending.value = false
}
