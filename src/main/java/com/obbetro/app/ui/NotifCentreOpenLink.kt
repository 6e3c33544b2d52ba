/*
 * Asks the server for channel k's link URL, marks k as awaiting a link, opens the URL and tells
 * the user to finish setup in lab.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J
import com.obbetro.shared.s
import java.util.concurrent.CancellationException

/** Request a link URL for one channel and open it. */
suspend fun notifCentreOpenLink(
    c: Ctx,
    k: String,
    lab: String,
    awaitLink: MutableState<String?>,
) {
    try {
        val url = s((c.app.api.ok("POST", "/api/notifications/$k/link", J.obj()) as Map<*, *>)["url"])
        if (url != null) {
            awaitLink.value = k
            c.web(url)
        }
        c.note("Open $lab and tap Start, then come back here")
    } catch (e: Exception) {
        // Cancellation is rethrown, while other errors only show a toast.
        if (e is CancellationException) throw e
        c.toast(c.errText(e))
    }
}
