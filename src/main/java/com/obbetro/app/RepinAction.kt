/*
 * POSTs an unshared pin of kind saved for the item's id; TogglePinAction uses it to undo an unpin.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal class RepinAction(private val activity: MainActivity, private val s: Map<String, Any?>) : suspend () -> Unit {

    override suspend fun invoke() {
        var j = J.obj("kind" to "saved", "ref_id" to s["id"], "shared" to false)
        activity.w("POST", "/api/pins", j)
    }
}
