/*
 * Passes a PATCH that re-parents a folder or page to activity.w, then passes "Moved" to
 * activity.note.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal suspend fun moveItem(activity: MainActivity, f: Boolean, bid: Long, to: Long?) {
    // Folders take the new parent as parent_id and pages as folder_id; a null to is sent
    // unchanged.
    if (f) activity.w("PATCH", "/api/binder/folders/$bid", J.obj("parent_id" to to))
    else activity.w("PATCH", "/api/binder/pages/$bid", J.obj("folder_id" to to))
    activity.note("Moved")
}
