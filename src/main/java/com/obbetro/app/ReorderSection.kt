package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.long_

/** Moves a section by 'dlt' positions in the list's section order and PUTs
 *  the resulting order. A move that would run off either end (or a section
 *  that is not found) leaves the order unchanged, which is still sent. */
internal suspend fun reorderSection(
    app: MainActivity,
    sections: List<Map<String, Any?>>,
    lst: Map<String, Any?>,
    dlt: Int,
    listId: Long
) {
    val ids = sections.mapNotNull { long_(it["id"]) }.toMutableList()
    val i = ids.indexOf(long_(lst["id"]))
    // With 3 ids, i=2 and dlt=1 target index 3, so nothing moves; ids without a long value are
    // dropped.
    if (i >= 0 && i + dlt >= 0 && i + dlt < ids.size) {
        ids.removeAt(i); ids.add(i + dlt, long_(lst["id"])!!)
    }
    app.w("PUT", "/api/lists/$listId/order", J.obj("sections" to ids.toMutableList()))
}
