/*
 * Posts the pin's kind and ref to the remove path via activity.w, then may offer an undo
 * re-posting it with the old shared flag.
 */
package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.s

suspend fun unpinThing(activity: MainActivity, kind: Any?, ref: Any?, title: String, wasShared: Boolean) {
    val res = activity.w("POST", "/api/pins/remove",
        J.obj("kind" to kind, "ref_id" to ref))
    val stillShared = s(res["still_shared"])
    // Offer an undo unless the pin is still shared by someone else.
    if (stillShared == null || activity.note("Still pinned for everyone by $stillShared") == null) {
        activity.undo("Unpinned $title") {
            activity.w("POST", "/api/pins",
                J.obj("kind" to kind, "ref_id" to ref, "shared" to wasShared))
        }
    }
}
