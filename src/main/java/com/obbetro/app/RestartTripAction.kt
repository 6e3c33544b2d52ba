/*
 * Restarts a trip on the server, then updates widgets and refreshes the activity; EndTripAction
 * offers it as its undo.
 */
package com.obbetro.app

import com.obbetro.shared.J

class RestartTripAction(
    private val activity: MainActivity,
    private val tid: Any?,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        activity.w("POST", "/api/trips/$tid/restart", J.obj())
        Widgets.tripsChanged(activity.applicationContext)
        activity.refresh()
    }
}
