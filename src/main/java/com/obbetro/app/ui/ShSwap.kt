package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

/** Requests a swap of the shift; a blank note is sent as null. */
internal suspend fun shSwap(
    c: Ctx,
    shift: Map<String, Any?>,
    to: MutableState<Long>,
    theirs: MutableState<Long>,
    note: MutableState<String>,
) {
    // The note is trimmed before sending, so surrounding whitespace never reaches the server.
    c.w(
        "POST", "/api/shifts/${shift["id"]}/swap",
        J.obj(
            "to_id" to to.value,
            "to_shift_id" to theirs.value,
            "note" to note.value.trim().ifEmpty { null },
        ),
    )
}
