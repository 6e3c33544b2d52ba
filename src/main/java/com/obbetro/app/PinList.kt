/*
 * Pins a list in one of two ways: directly, with an undo that posts to the remove endpoint, or
 * through PinList, a callable object that pins without offering an undo.
 */
package com.obbetro.app

import com.obbetro.app.ui.ListMessages
import com.obbetro.shared.J
import com.obbetro.shared.truthy

// Pins the list; undo removes the pin again.
internal suspend fun MainActivity.pinList(l: Map<String, Any?>, shared: Boolean) {
    w("POST", "/api/pins", J.obj("kind" to "list", "ref_id" to l["id"], "shared" to shared))
    undo(ListMessages.pinnedMsg("${l["name"]}", "list")) {
        w("POST", "/api/pins/remove", J.obj("kind" to "list", "ref_id" to l["id"]))
    }
}

internal class PinList(
    private val activity: MainActivity,
    private val id: Long,
    private val listPin: Map<String, Any?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The pin is sent as shared only when the stored pin is both shared and mine.
        activity.w("POST", "/api/pins", J.obj("kind" to "list", "ref_id" to id, "shared" to (truthy(listPin["shared"]) && truthy(listPin["mine"]))))
        activity.tick.intValue++
    }
}
