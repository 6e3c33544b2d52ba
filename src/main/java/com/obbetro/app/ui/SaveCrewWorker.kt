/*
 * Reads the form's state holders and sends one crew-worker request through c.w, editing when a
 * worker map is given and creating otherwise. The holders are only read here, never written.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

// Create or edit a crew worker.
// POST .../crew/workers (create) or PATCH .../crew/workers/{id} (edit).
suspend fun saveCrewWorker(
    w: MAny?,
    c: Ctx,
    listId: Long,
    name: MutableState<String>,
    phone: MutableState<String>,
    note: MutableState<String>,
    switching: Boolean,
    payBy: MutableState<String>,
    rate: MutableState<String>,
) {
    if (w != null) {
        // edit: name/phone/note always; pay-by/rate only when switching.
        val fields: MutableMap<String, Any?> = J.obj(
            "name" to name.value, "phone" to phone.value, "note" to note.value,
        )
        if (switching) {
            fields["pay_by"] = payBy.value
            fields["rate"] = rate.value
        }
        c.w("PATCH", "/api/lists/$listId/crew/workers/${w["id"]}", fields)
    } else {
        // Create has no switching check: rate and pay_by are always sent, with rate as its string
        // value.
        c.w("POST", "/api/lists/$listId/crew/workers", J.obj(
            "name" to name.value, "rate" to rate.value, "pay_by" to payBy.value,
            "phone" to phone.value, "note" to note.value,
        ))
    }
}
