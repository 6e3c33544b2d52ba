/*
 * Posts the answer and agreed ids to the question's decide endpoint, then shows a note or an undo
 * that reopens and refreshes.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun submitDecision(
    c: Ctx,
    x: DDlg.Decide,
    answer: String,
    agreed: List<Long>,
    was: DecCore.Dec?,
) {
    c.w("POST", "/api/decisions/${x.q.id}/decide",
        J.obj("answer" to answer, "agreed" to agreed.toMutableList()))
    // A prior decision means only the answer changed, so no undo.
    if (was != null) c.note("Answer changed")
    else c.undo("Moved to Decided. It stays on the list.") {
        c.w("POST", "/api/decisions/${x.q.id}/reopen", J.obj())
        c.refresh()
    }
    x.onDone?.invoke()
}
