/*
 * Posts a copy request for one item to the chosen lists, then shows a note with the copied count.
 */
package com.obbetro.app

import com.obbetro.app.ui.ReminderPickers
import com.obbetro.shared.J
import com.obbetro.shared.a

/** Copy an item to one or more lists. */
internal suspend fun copyItem(activity: MainActivity, item: Map<String, Any?>, listIds: List<Long>) {
    val body = J.obj("list_ids" to listIds.toMutableList())
    val resp = activity.w("POST", "/api/items/${item["id"]}/copy", body)
    // If this yields null, the count falls back to the number of requested list ids.
    val copied = a(resp["items"])?.size ?: listIds.size
    activity.note(ReminderPickers.sentMsg(copied))
}
