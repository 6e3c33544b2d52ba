/*
 * Posts the feedback text and passes whether it succeeded to done, so a failure gives false while
 * a cancellation still propagates.
 */
package com.obbetro.app

import com.obbetro.app.ui.Feedback
import java.util.concurrent.CancellationException

/** Posts feedback to /api/feedback and reports success to done. */
class SendFeedbackAction(
    private val activity: MainActivity, private val t: String, private val done: (Boolean) -> Unit,
) {
    suspend fun run() {
        val ok = try {
            activity.app.api.ok("POST", "/api/feedback", Feedback.body(t)); true
        } catch (e: Exception) { if (e is CancellationException) throw e; false }
        // done runs before the thank-you note, and only success shows it.
        done(ok); if (ok) activity.note("Thanks, feedback sent")
    }
}
