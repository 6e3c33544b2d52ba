/*
 * Removes a pin on the server, then either reports who still shares it or offers undo.
 */
package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.s

suspend fun MainActivity.unpinItem(pin: Map<String, Any?>, title: String, was: Boolean) {
    val response = w("POST", "/api/pins/remove", J.obj("kind" to pin["kind"], "ref_id" to pin["ref_id"]))
    val still = s((response as Map<*, *>)["still_shared"])
    // Undo is offered unless someone else still shares the pin
    still?.let { note("Still pinned for everyone by $it") } ?: undo("Unpinned $title") {
        // Re-adds the pin with the shared flag it had before, passed in as was.
        w("POST", "/api/pins", J.obj("kind" to pin["kind"], "ref_id" to pin["ref_id"], "shared" to was))
    }
}
