/*
 * Writes binder pages through w. The first overload PATCHes a page, turns any exception into a
 * failure note, calls done with the outcome either way and then calls refresh. The second POSTs a
 * new page under a list with its layout.
 */
package com.obbetro.app

import com.obbetro.shared.J

suspend fun saveBinderPage(activity: MainActivity, pid: Long, body: Map<String, Any?>, msg: String?, done: (Boolean) -> Unit) {
    val ok = try { activity.w("PATCH", "/api/binder/pages/$pid", body); true } catch (e: Exception) { activity.note("Couldn't Save \u00b7 Try Again"); false }
    if (ok) {
        // offline or with queued writes the change is only held locally for now
        val held = !activity.app.repo.online.value || activity.app.repo.waiting.value > 0
        // With msg "Renamed" and held false, the note reads "Renamed · Saved".
        activity.note("${msg?.let { "$it \u00b7 " } ?: ""}${if (held) "Saved on This Phone \u00b7 Syncs When Online" else "Saved"}")
    }
    done(ok); activity.refresh()
}

suspend fun saveBinderPage(activity: MainActivity, id: Long, title: String, folderId: Long?, layoutId: Long) {
    activity.w("POST", "/api/lists/" + id + "/binder/pages", J.obj("title" to title, "folder_id" to folderId, "layout_id" to layoutId))
}
