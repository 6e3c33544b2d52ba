package com.obbetro.app

import com.obbetro.shared.J

suspend fun deleteChore(activity: MainActivity, item: Map<String, Any?>) {
    // The chore is only marked inactive, so undo sets active back to true.
    activity.w("PATCH", "/api/chores/${item["chore_id"]}", J.obj("active" to false))
    activity.undo("Deleted ${item["text"]}") { activity.w("PATCH", "/api/chores/${item["chore_id"]}", J.obj("active" to true)) }
}
