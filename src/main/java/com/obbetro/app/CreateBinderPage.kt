/*
 * Hands w a POST on the list's binder pages path with title and folder_id.
 */
package com.obbetro.app

import com.obbetro.shared.J

suspend fun createBinderPage(activity: MainActivity, listId: Long, title: String, folderId: Long?) {
    activity.w("POST", "/api/lists/$listId/binder/pages", J.obj("title" to title, "folder_id" to folderId))
}
