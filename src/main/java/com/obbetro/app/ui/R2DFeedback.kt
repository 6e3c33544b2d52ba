package com.obbetro.app.ui

import com.obbetro.shared.J

/**
 * The feature-suggestion voice note: a recording of up to 2 minutes.
 * Pure formatting/wire helpers; the player + recorder live in the screen.
 */
object R2DFeedback {
    /**
     * Two minutes; the live label shows it as the limit, and the ready label caps the clip length
     * at it.
     */
    const val MAX_SEC = 120
    const val MAX_BYTES = 1_500_000
    /**
     * Sent with the audio only when a voice note is staged.
     */
    const val MIME = "audio/mp4"
    /** The base64 voice note staged for the next send. */
    @Volatile var pendingAudio: String? = null

    /**
     * Minutes unpadded, seconds padded to two digits: 125 gives "2:05", 120 gives "2:00".
     */
    fun fmt(s: Long): String = "${s / 60}:${(s % 60).toString().padStart(2, '0')}"

    /** Button label for the live take. */
    fun recLine(s: Long): String = "Recording\u2026 ${fmt(s)} of ${fmt(MAX_SEC.toLong())}"

    /** Ready-to-send label; s is the clip's actual length, capped at MAX_SEC. */
    fun readyLine(s: Long): String = "Recording ready (${fmt(s.coerceAtMost(MAX_SEC.toLong()))}). Play it back, record again, or send."

    /**
     * Request body: the message, plus the voice note and its MIME type when one is staged.
     */
    fun body(message: String, audioB64: String? = pendingAudio): Map<String, Any?> =
        if (audioB64.isNullOrEmpty()) J.obj("message" to message)
        else J.obj("message" to message, "audio" to audioB64, "mime" to MIME)
}
