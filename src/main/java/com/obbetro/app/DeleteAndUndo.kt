/*
 * Picks folders or pages by f, passes a DELETE for that item to activity.w, then registers an undo
 * that posts to the item's restore path.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal suspend fun deleteAndUndo(activity: MainActivity, f: Boolean, bid: Long, n: String) {
    val plural = if (f) "folders" else "pages"
    // Only folder deletes send a force flag; page deletes send no body.
    if (f) activity.w("DELETE", "/api/binder/folders/$bid", J.obj("force" to true))
    else activity.w("DELETE", "/api/binder/pages/$bid")
    activity.undo("$n Deleted") { activity.w("POST", "/api/binder/$plural/$bid/restore", J.obj()) }
}
