package com.obbetro.app

import androidx.compose.runtime.MutableState
import com.obbetro.app.ui.MoveRules
import com.obbetro.shared.J.obj
import com.obbetro.shared.long_
import com.obbetro.shared.o

/** Move `ids` of list `id` to section `sid`; the toast's undo puts back the order the server returned. */
internal suspend fun MainActivity.moveListSection(id: Long, ids: List<Long>, sid: Long?, nm: String, afterMove: MutableState<() -> Unit>) {
    val res = w("POST", "/api/lists/$id/move-section", obj("ids" to ids.toMutableList(), "section_id" to sid))
    // Zero moved means no callback and no toast; a missing moved field still continues.
    if (long_(res["moved"]) == 0L) return
    afterMove.value()
    // A missing moved field counts every requested id.
    val n = long_(res["moved"]) ?: ids.size.toLong(); val inverse = o(res["undo"])
    movedToast(id, MoveRules.moved(n, nm), 10000L) {
        // Without an undo object, undoing only shows the note.
        if (inverse != null) w("PUT", "/api/lists/$id/order", inverse)
        note("Moved back")
    }
}
