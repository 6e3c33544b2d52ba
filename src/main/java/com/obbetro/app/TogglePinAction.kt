/*
 * Pins or unpins a saved item depending on on, then offers an undo that reverses that step.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal class TogglePinAction(
    private val on: Boolean,
    private val activity: MainActivity,
    private val s: Map<String, Any?>,
    private val t: String,
    private val pin: Map<String, Any?>,
) : suspend () -> Unit {

    override suspend fun invoke() {
        if (on) {
            // The pin body is kind saved, ref_id from the item's id, and shared false, matching
            // what RepinAction sends.
            var j = J.obj("kind" to "saved", "ref_id" to s["id"], "shared" to false)
            activity.w("POST", "/api/pins", j)
            val act = activity
            var undo = pin
            // Undo of pinning passes the separate pin map to RemovePinAction, not the item map s.
            activity.undo("Pinned $t. It's at the top of home.", RemovePinAction(act, undo))
        } else {
            activity.w("POST", "/api/pins/remove", pin)
            val act = activity
            var undo = s
            // Undo of unpinning rebuilds the pin from the item map s through RepinAction.
            activity.undo("Unpinned $t", RepinAction(act, undo))
        }
    }
}
