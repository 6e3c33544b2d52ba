/*
 * Deletes a user's slot on an item and passes the server's returned item to onChanged.
 */
package com.obbetro.app.ui

import com.obbetro.shared.o

suspend fun Ctx.removeWhoSlot(id: Long, uid: Long?, onChanged: (item: Map<String, Any?>?) -> Unit) {
    val m = w("DELETE", "/api/items/$id/slots/$uid"); onChanged(o(m["item"]))
}
