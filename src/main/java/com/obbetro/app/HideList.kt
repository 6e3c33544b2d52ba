package com.obbetro.app

import com.obbetro.shared.J

suspend fun MainActivity.unhideList(l: Map<String, Any?>) {
  // Only sends the request; the response body is never read.
  w("DELETE", "/api/lists/${l["id"]}/hide")
}

// Hides the list from home; undo removes the hide again.
private suspend fun MainActivity.hideList(l: Map<String, Any?>) {
    w("PUT", "/api/lists/${l["id"]}/hide", J.obj())
    undo("Hidden from your home. Show it again in Settings › Your Lists.") {
        // Hiding is its own resource under the list, so undo deletes it.
        w("DELETE", "/api/lists/${l["id"]}/hide")
        note("Back on your home")
    }
}
