/*
 * Sends text as feedback; the thanks note follows only if w returns.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal suspend fun MainActivity.sendFeedback(text: String) {
    w("POST", "/api/feedback", J.obj("message" to text))
    note("Thanks, Sent")
}
