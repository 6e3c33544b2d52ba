package com.obbetro.app

import com.obbetro.app.ui.ReminderPickers
import com.obbetro.shared.J.obj
import com.obbetro.shared.a

/** Copy an item into several lists; the toast counts the copies the server returned, else the requested lists. */
internal suspend fun MainActivity.copyItemToLists(i: Map<String, Any?>, ids: List<Long>) {
    val res = w("POST", "/api/items/${i["id"]}/copy", obj("list_ids" to ids.toMutableList()))
    val items = a(res["items"])
    // The count falls back to the requested list count when the response has no items array.
    note(ReminderPickers.sentMsg(items?.size ?: ids.size))
}
