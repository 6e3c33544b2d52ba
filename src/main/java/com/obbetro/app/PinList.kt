package com.obbetro.app

import com.obbetro.app.ui.G02
import com.obbetro.shared.J

// Pins the list; undo removes the pin again.
private suspend fun MainActivity.pinList(l: Map<String, Any?>, shared: Boolean) {
    w("POST", "/api/pins", J.obj("kind" to "list", "ref_id" to l["id"], "shared" to shared))
    undo(G02.pinnedMsg("${l["name"]}", "list")) {
        // Removal is a POST keyed by kind and ref_id only; shared is not sent.
        w("POST", "/api/pins/remove", J.obj("kind" to "list", "ref_id" to l["id"]))
    }
}
