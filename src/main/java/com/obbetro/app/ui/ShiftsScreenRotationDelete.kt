/*
 * Deletes the rotation held by a RotDelete dialog, sends the keep-past checkbox as 1 or 0, and
 * reports how many shifts the server removed.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.long_

suspend fun rotationDelete(ctx: Ctx, dlg: ShiftDlg, keep: MutableState<Boolean>) {
    val id = (dlg as ShiftDlg.RotDelete).r["id"]
    val i = if (keep.value) 1 else 0
    val result = ctx.w("DELETE", "/api/rotations/$id?keep_past=$i")
    // When long_ yields null, the count falls back to 0.
    val removed = long_((result as Map<*, *>)["removed"]) ?: 0L
    // Singular wording is used only for exactly 1; for example, 3 gives "3 shifts removed".
    ctx.note(if (removed == 1L) "Rotation deleted · 1 shift removed"
    else "Rotation deleted · $removed shifts removed")
}
