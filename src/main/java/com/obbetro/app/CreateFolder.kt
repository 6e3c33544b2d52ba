/*
 * Passes POST, the list's binder-folders path and a name, color and parent_id body to activity.w.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal suspend fun createFolder(activity: MainActivity, id: Long, n: String, c: String, f: Long?) {
    activity.w("POST", "/api/lists/$id/binder/folders", J.obj("name" to n, "color" to c, "parent_id" to f))
}
