/*
 * Deletes one binder layout by id, then shows a confirmation note.
 */
package com.obbetro.app

suspend fun deleteBinderLayout(activity: MainActivity, lid: Long) {
    activity.w("DELETE", "/api/binder/layouts/" + lid)
    activity.note("Layout Deleted")
}
