/*
 * Posts a named binder layout with its fields for list id, then shows a confirmation note.
 */
package com.obbetro.app

import com.obbetro.shared.J

suspend fun saveBinderLayout(activity: MainActivity, id: Long, name: String, fields: List<Map<String, Any?>>) {
    activity.w("POST", "/api/lists/" + id + "/binder/layouts", J.obj("name" to name, "fields" to fields.toMutableList()))
    activity.note("Layout saved")
}
