package com.obbetro.app

import com.obbetro.shared.J

suspend fun saveBinderPage(activity: MainActivity, id: Long, title: String, folderId: Long?, layoutId: Long) {
    // folderId may be null and is passed to J.obj as given.
    activity.w("POST", "/api/lists/" + id + "/binder/pages", J.obj("title" to title, "folder_id" to folderId, "layout_id" to layoutId))
}
