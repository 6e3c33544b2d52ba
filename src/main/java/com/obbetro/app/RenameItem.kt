/*
 * Passes a rename PATCH to activity.w, setting name on a folder or title on a page.
 */
package com.obbetro.app

import com.obbetro.shared.J

internal suspend fun renameItem(activity: MainActivity, f: Boolean, bid: Long, n: String) {
    if (f) activity.w("PATCH", "/api/binder/folders/$bid", J.obj("name" to n)) else activity.w("PATCH", "/api/binder/pages/$bid", J.obj("title" to n))
}
