package com.obbetro.app

import com.obbetro.shared.J

/** Change an item's count by a delta. */
internal suspend fun postCount(activity: MainActivity, item: Map<String, Any?>, delta: Int) {
    // Only the delta is sent, so the resulting count comes back from the server.
    activity.w("POST", "/api/items/${item["id"]}/count", J.obj("delta" to delta))
}
