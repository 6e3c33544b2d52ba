package com.obbetro.app

import com.obbetro.shared.J

// hides a list from your home, with an undo that shows it again
suspend fun MainActivity.hideList(l: Map<String, Any>) {
    w("PUT", "/api/lists/${l["id"]}/hide", J.obj())
    undo("Hidden from your home. Show it again in Settings › Your Lists.") {
        // Undo reverses the PUT with a DELETE on the same hide path.
        w("DELETE", "/api/lists/${l["id"]}/hide")
        note("Back on your home")
    }
}
