/*
 * Patches the user's title_case flag, mirrors it into the cached session user JSON, and notes the
 * new state.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal suspend fun MainActivity.setTitleCase(uid: Long?, on: Boolean) {
    w("PATCH", "/api/users/$uid", J.obj("title_case" to on))
    // Without a cached user, the session is left unchanged.
    app.session.user?.toMutableMap()?.apply { put("title_case", on); app.session.userJson = J.str(this) }
    note(if (on) "Capitalize Each Word on" else "Capitalize Each Word off")
}
