/*
 * Renames the household only when a name is given and parent is true, saves the user's timezone,
 * closes setup, then goes home.
 */
package com.obbetro.app

import com.obbetro.app.ui.Screen
import com.obbetro.shared.J

suspend fun saveSetup(activity: MainActivity, name: String?, parent: Boolean, u: Map<String, Any?>?, tz: String) {
    if (name != null && parent) activity.w("PATCH", "/api/household", J.obj("name" to name))
    activity.w("PATCH", "/api/users/" + u?.get("id"), J.obj("timezone" to tz))
    activity.setupOpen.value = false
    activity.note("Saved")
    activity.go(Screen.Home)
}
