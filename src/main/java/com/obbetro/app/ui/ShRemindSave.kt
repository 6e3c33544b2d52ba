/*
 * Sends the reminder minutes and preview time with one PUT. When manage is true, it then compares
 * the two toggles against the loaded map d and PATCHes only those that differ.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J
import com.obbetro.shared.truthy

/** Saves the reminder prefs, then (for managers) only the shift settings that changed. */
internal suspend fun shRemindSave(
    c: Ctx,
    listId: Long,
    manage: Boolean,
    d: Map<String, Any?>,
    rm: MutableState<Int>,
    pvOn: MutableState<Boolean>,
    pv: MutableState<String>,
    self: MutableState<Boolean>,
    kids: MutableState<Boolean>,
) {
    // When the preview toggle is off, preview_at is sent as null, whatever text pv holds.
    c.w(
        "PUT", "/api/lists/$listId/shift-prefs",
        J.obj(
            "remind_min" to rm.value,
            "preview_at" to if (pvOn.value) pv.value else null,
        ),
    )
    if (manage) {
        val s = J.obj()
        // For example, if d's self_edit is true and the toggle is still true, nothing is added; if
        // the toggle is now false, self_edit=false is added.
        if (self.value != truthy(d["self_edit"])) {
            s["self_edit"] = self.value
        }
        if (kids.value != truthy(d["kids_hours"])) {
            s["kids_hours"] = kids.value
        }
        // If neither toggle changed, no PATCH request is made.
        if (s.isNotEmpty()) {
            c.w("PATCH", "/api/lists/$listId/shift-settings", s)
        }
    }
}
