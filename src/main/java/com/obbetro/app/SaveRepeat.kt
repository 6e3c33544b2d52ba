/*
 * Passes PATCH, chore c's path and body cb to activity.w, then notes it.
 */
package com.obbetro.app

suspend fun saveRepeat(activity: MainActivity, c: Map<String, Any?>, cb: Map<String, Any?>) {
    activity.w("PATCH", "/api/chores/" + c["id"], cb)
    // Only an explicit null repeat reads as stopped; a missing key means saved.
    activity.note(if (cb.containsKey("repeat") && cb["repeat"] == null) "Stopped Repeating" else "Repeat Saved")
}
