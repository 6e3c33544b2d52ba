/*
 * Ends a trip on the server, updates widgets, refreshes the screen, then offers Restart as the
 * undo.
 */
package com.obbetro.app

import com.obbetro.shared.J

class EndTripAction(
    private val activity: MainActivity,
    private val tid: Any?,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        activity.w("POST", "/api/trips/$tid/end", J.obj())
        Widgets.tripsChanged(activity.applicationContext)
        activity.refresh()
        activity.undoAs("Stopped shopping", "Restart",
            RestartTripAction(activity, tid))
    }
}
