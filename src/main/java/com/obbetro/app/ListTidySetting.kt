package com.obbetro.app

import com.obbetro.shared.J

// Per-list tidy-past-days toggle — PATCH persists it, then refresh() re-fetches.
suspend fun MainActivity.listTidySetting(action: String, id: Long) {
    // Any action other than exactly "tidy-on" turns tidy off.
    val on = action == "tidy-on"
    w("PATCH", "/api/lists/$id", J.obj("tidy" to on))
    note(if (on) "Tidy past days is on" else "Tidy past days is off")
    refresh()
}
