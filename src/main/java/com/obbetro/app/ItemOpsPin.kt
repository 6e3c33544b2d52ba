package com.obbetro.app

import com.obbetro.shared.J

// Pin an item via the pins API.
suspend fun MainActivity.itemOpsPin(item: Map<String, Any?>) {
    w("POST", "/api/pins", J.obj("kind" to "item", "ref_id" to item["id"]))
    // The toast is shown only once the POST call returns.
    note("Pinned")
}
