package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.s

// Take a shared pin off the list, then offer Undo unless someone else still has it.
suspend fun MainActivity.removePinFromList(id: Long, nm: String, listPin: Map<String, Any?>) {
    val res = w("POST", "/api/pins/remove", J.obj("kind" to "list", "ref_id" to id))
    // Bumped only after the POST returns; if w throws, tick stays unchanged.
    tick.intValue = tick.intValue + 1
    // If someone else still pins it, say so instead of offering an undo.
    val other = s(res["still_shared"])
    // Undo restores from the listPin map passed in, not from the server reply.
    other?.let { note("Still pinned for everyone by $other") }
        ?: undo("Unpinned $nm") { unpinUndo(id, listPin) }
}
