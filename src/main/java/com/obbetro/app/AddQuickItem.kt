/*
 * Builds a quick-add body from the text, kind and default time zone id, posts it to the list's
 * items endpoint, then notes success.
 */
package com.obbetro.app

import com.obbetro.shared.QuickParse
import java.util.TimeZone

suspend fun MainActivity.addQuickItem(listId: Long, t: String, kind: String) {
    val endpoint = "/api/lists/$listId/items"
    val zoneId = TimeZone.getDefault().id
    val body = QuickParse.body(t, kind, zoneId)
    w("POST", endpoint, body)
    note("Added")
}
