/*
 * Posts sections t to list id's tidy undo path via activity.w, then clears lastTidy.
 */
package com.obbetro.app

import com.obbetro.shared.J

suspend fun undoTidy(activity: MainActivity, id: Long, t: List<Map<String, Any?>>) {
    activity.w("POST", "/api/lists/" + id + "/tidy/undo", J.obj("sections" to t.toMutableList()))
    activity.lastTidy = null
}
