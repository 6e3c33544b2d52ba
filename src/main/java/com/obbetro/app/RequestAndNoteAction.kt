package com.obbetro.app

/** Sends a request, then shows msg if one is given. */
class RequestAndNoteAction(
    private val b: Map<String, Any?>?, private val activity: MainActivity,
    private val m: String, private val path: String, private val msg: String?,
) {
    suspend fun run() {
        // A null b sends the request with no body argument.
        if (b != null) activity.w(m, path, b) else activity.w(m, path)
        if (msg != null) activity.note(msg)
    }
}
