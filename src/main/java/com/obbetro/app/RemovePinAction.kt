/*
 * POSTs the given pin map to /api/pins/remove; TogglePinAction uses it as the undo for pinning.
 */
package com.obbetro.app

internal class RemovePinAction(
    private val activity: MainActivity,
    private val pin: Map<String, Any?>,
) : suspend () -> Unit {

    override suspend fun invoke() {
        activity.w("POST", "/api/pins/remove", pin)
    }
}
