/*
 * Asks the server to send a test push and turns the counts it returns into at most one note.
 */
package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.long_

/** Sends a test push; the note depends on the device, sent and failed counts. */
class TestPushAction(private val activity: MainActivity) {
    suspend fun run() {
        val tok = activity.getSharedPreferences("at_push", 0).getString("fcm", null)
        // Without a stored token, the request goes out with an empty object.
        val body = if (tok != null) J.obj("device_token" to tok)
                   else J.obj()
        val r = activity.w("POST", "/api/push/test", body)
        // Checks run in order, and missing counts read as 0: devices 0 wins first; failed 2 with
        // sent 0 gives the refusal; sent 1 gives success; devices 1 with sent 0 and failed 0 shows
        // nothing.
        val msg = when {
            (long_(r["devices"]) ?: 0L) == 0L ->
                "This device isn't registered yet. Turn notifications on first."
            (long_(r["failed"]) ?: 0L) > 0 && (long_(r["sent"]) ?: 0L) == 0L ->
                "The push service refused it. Turn notifications off and on again."
            (long_(r["sent"]) ?: 0L) > 0 ->
                "Sent. A system notification should pop up now."
            else -> null
        }
        if (msg != null) activity.note(msg)
    }
}
