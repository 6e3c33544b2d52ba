/*
 * Saves a rotation, choosing PATCH for an existing one and POST when r is null, then shows a note.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.long_

/** Create notes how many shifts were added; edit notes the update. */
internal suspend fun shRotSave(
    r: Map<String, Any?>?,
    c: Ctx,
    listId: Long,
    b: MutableMap<String, Any?>,
    who: MutableState<Long>,
    fromD: MutableState<String>,
) {
    if (r != null) {
        // The also call writes from_date into the caller's map b before sending it.
        c.w("PATCH", "/api/rotations/${r["id"]}", b.also { it["from_date"] = fromD.value })
        c.note("Rotation updated")
    } else {
        // Create adds user_id to b in place.
        val res = c.w(
            "POST", "/api/lists/$listId/rotations",
            b.also { it["user_id"] = who.value },
        )
        // If long_ yields null, the count falls back to 0, giving "0 shifts added".
        val n = long_(res["added"]) ?: 0L
        c.note(if (n == 1L) "Rotation saved · 1 shift added" else "Rotation saved · $n shifts added")
    }
}
