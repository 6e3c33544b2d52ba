/*
 * Sets a list's archived flag to true on the server with PATCH, and registers an undo that
 * reverses it.
 */
package com.obbetro.app

import com.obbetro.shared.J

// Archives the list; undo unarchives it.
internal suspend fun MainActivity.archiveList(l: Map<String, Any?>) {
    w("PATCH", "/api/lists/${l["id"]}", J.obj("archived" to true))
    undo("List archived. Find it under Archived on the home screen.") {
        // The undo uses the same endpoint and id, and only flips the flag back.
        w("PATCH", "/api/lists/${l["id"]}", J.obj("archived" to false))
        note("Back on your home")
    }
}
