/*
 * Copies one shift to the picked dates, then reports how many were added.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J
import com.obbetro.shared.long_

suspend fun copyShiftToDates(
    ctx: Ctx,
    listId: Long,
    shift: Map<String, Any?>,
    picked: MutableState<Set<String>>,
) {
    val result = ctx.w("POST", "/api/lists/$listId/shifts/copy", J.obj(
        "shift_id" to shift["id"],
        "dates" to picked.value.sorted().toMutableList(),
    ))
    // The cast throws unless result is a map; a null from long_ counts as 0.
    val added = long_((result as Map<*, *>)["added"]) ?: 0L
    ctx.note(if (added == 1L) "Copied to 1 day" else "Copied to $added days")
}
