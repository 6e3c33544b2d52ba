/*
 * Hands w a POST on the list's binder folders path with name and parent_id.
 */
package com.obbetro.app

import com.obbetro.shared.J

suspend fun createBinderFolder(activity: MainActivity, listId: Long, name: String, parentId: Long?) {
    activity.w("POST", "/api/lists/$listId/binder/folders", J.obj("name" to name, "parent_id" to parentId))
}
