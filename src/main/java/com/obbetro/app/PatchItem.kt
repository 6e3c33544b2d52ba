package com.obbetro.app

/** Update an item with the given fields. */
internal suspend fun patchItem(activity: MainActivity, item: Map<String, Any?>, body: Map<String, Any?>) {
    // The body is sent unchanged, with the item's id placed straight into the path.
    activity.w("PATCH", "/api/items/${item["id"]}", body)
}
