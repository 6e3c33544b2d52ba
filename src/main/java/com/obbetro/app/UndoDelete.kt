/*
 * Passes a DELETE for path to activity.w, then registers an undo that posts to restore.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal suspend fun undoDelete(activity: MainActivity, path: String, msg: String, restore: String) {
    activity.w("DELETE", path)
    // For example, msg "Tag deleted" gives the note "Tag is back"; removeSuffix is case-sensitive,
    // so "Tag Deleted" stays whole.
    activity.undo(msg) { activity.w("POST", restore, J.obj()); activity.note("${msg.removeSuffix(" deleted")} is back") }
}
