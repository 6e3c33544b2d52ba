package com.obbetro.app

import com.obbetro.shared.J

// Notify When Items Are Added toggle — the value rides the action name; PUT persists it,
// then refresh() re-fetches.
suspend fun MainActivity.listNotifySetting(action: String, id: Long) {
    // Only "added-on" enables; every other action string sends added_push false.
    val on = action == "added-on"
    w("PUT", "/api/notifications/lists/$id", J.obj("added_push" to on))
    note(if (on) "You will be notified when items are added" else "Notify When Items Are Added is off for you")
    refresh()
}
