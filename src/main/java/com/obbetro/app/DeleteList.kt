/*
 * Passes a DELETE for the list to w, then offers an undo that POSTs to its undelete path.
 */
package com.obbetro.app

import com.obbetro.shared.J

suspend fun deleteList(activity: MainActivity, listId: Long, list: Map<String, Any?>) {
    activity.w("DELETE", "/api/lists/$listId")
    activity.undo("${list["name"]} Deleted") { activity.w("POST", "/api/lists/$listId/undelete", J.obj()) }
}
