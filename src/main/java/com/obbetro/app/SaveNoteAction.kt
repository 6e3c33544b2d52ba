/*
 * Creates or updates a saved note, reports the outcome through done, toasts it, then refreshes the
 * activity whether or not the request threw.
 */
package com.obbetro.app

import kotlinx.coroutines.CoroutineScope

internal class SaveNoteAction(
    private val id: Long?,
    private val activity: MainActivity,
    private val body: Map<String, Any?>,
    private val done: (String?) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A null id means a new item, so POST to the collection; otherwise PATCH
            // /api/saved/$id.
            if (id == null) {
                activity.w("POST", "/api/saved", body)
            } else {
                activity.w("PATCH", "/api/saved/$id", body)
            }
            // done receives null on success and the error text on failure.
            done(null)
            activity.toast("Saved")
        } catch (e: Exception) {
            val message = activity.errText(e)
            done(message)
            // Errors mentioning email, in any letter case, are not toasted and reach only done.
            if (!message.contains("email", true)) activity.toast(message)
        }
        activity.refresh()
    }
}
