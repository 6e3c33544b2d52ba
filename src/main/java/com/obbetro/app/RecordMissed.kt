package com.obbetro.app

import com.obbetro.app.ui.MissedRules
import com.obbetro.shared.J
import com.obbetro.shared.long_

// Records the missed items on the server, then offers an undo.
suspend fun MainActivity.recordMissed(id: Long, action: String, ids: List<Long>,
                                       time: String, first: String) {
    val r = w("POST", "/api/lists/$id/missed",
        J.obj("action" to action, "ids" to ids.toMutableList(), "time" to time))
    (long_(r["n"])?.toInt() ?: ids.size).let {
        // The count prefers the server's n and falls back to ids.size, so three ids with no n
        // gives 3. Undo stays offered for 6000 ms.
        undoFor(MissedRules.msg(action, it, first, time), 6000) { undoMissed(id, r) }
    }
}
