package com.obbetro.app

import com.obbetro.shared.J

/** Deletes an item and offers to undo it; builds the undo itself when the server sends none. */
suspend fun MainActivity.deleteItem(item: Map<String, Any?>) {
    val resp = w("DELETE", "/api/items/${item["id"]}") as Map<String, Any?>
    // With no undo from the server, one is built from this item's id alone.
    restoreUndo(if (resp["undo"] == null) J.obj("undo" to J.obj("ids" to mutableListOf(item["id"]))) else resp,
        "Deleted ${item["text"]}")
}
