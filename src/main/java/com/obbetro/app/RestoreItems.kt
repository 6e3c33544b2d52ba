package com.obbetro.app

import com.obbetro.app.ui.BulkRules
import com.obbetro.shared.J

/** Restores the given items, then notes how many were restored. */
internal suspend fun MainActivity.restoreItems(ids: List<Any?>, name: String) {
    w("POST", "/api/items/restore", J.obj("ids" to ids))
    // The count comes from the ids sent, not from what the server restored.
    note(BulkRules.restoredMsg(ids.size, name))
}
