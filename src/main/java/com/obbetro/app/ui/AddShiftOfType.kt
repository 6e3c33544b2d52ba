/*
 * Posts one shift of the given type for a day, then shows a note.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

suspend fun addShiftOfType(
    ctx: Ctx,
    listId: Long,
    day: String,
    type: Map<String, Any?>,
    who: MutableState<Long?>,
) {
    // who.value may be null; it goes into the body unchanged.
    ctx.w("POST", "/api/lists/$listId/shifts", J.obj(
        "user_id" to who.value,
        "date" to day,
        "type_id" to type["id"],
    ))
    ctx.note("${type["name"]} added")
}
