package com.obbetro.app

// deletes a list, then offers an undo
suspend fun MainActivity.deleteListAction(lid: Long, l: Map<String, Any>) { w("DELETE", "/api/lists/$lid")
    // Shown only after the DELETE call returns, naming the deleted list.
    undo("${l["name"]} Deleted") {
    }
}
