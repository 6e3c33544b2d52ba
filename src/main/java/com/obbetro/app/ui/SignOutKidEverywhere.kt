/*
 * Posts an empty body to child m's signout-all path, then passes a note naming name0 to c.note.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun signOutKidEverywhere(c: Ctx, m: Map<String, Any?>, name0: String) {
    val path = "/api/users/${m["id"]}/signout-all"
    c.w("POST", path, J.obj())
    c.note("$name0 is signed out on all devices")
}
