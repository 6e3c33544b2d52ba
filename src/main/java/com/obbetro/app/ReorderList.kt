package com.obbetro.app

import com.obbetro.shared.long_

internal suspend fun MainActivity.reorderList(
    listId: Long,
    body: Map<String, Any?>,
    result: Map<String, Any?>,
) {
    // The order is put first; with no made_section, only this PUT runs.
    w("PUT", "/api/lists/$listId/order", body)
    // If the move made a section, delete it too.
    long_(result["made_section"])?.let { w("DELETE", "/api/sections/$it") }
}

/** Puts the given order back on the list. */
internal suspend fun MainActivity.reorderList(lid: Long?, u: Map<String, Any?>) {
    // This is the same request the roll-over undo sends to put an order back.
    w("PUT", "/api/lists/$lid/order", u)
}
