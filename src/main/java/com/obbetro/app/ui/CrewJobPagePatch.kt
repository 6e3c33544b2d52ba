/*
 * Passes PATCH, the job's path and a body setting target_days to n to c.w, then reads target_date
 * from the returned job entry.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.o
import com.obbetro.shared.s

internal class CrewJobPagePatch(
    private val c: Ctx, private val listId: Long, private val jid: Long, private val n: Int,
) :
    suspend () -> Unit {
    override suspend fun invoke() {
        val r = c.w(
            "PATCH", "/api/lists/$listId/crew/jobs/$jid",
            J.obj("target_days" to n)
        )
        val nd = s(
            o(
                r["job"]
            )?.get(
                "target_date"
            )
        )
        // A note appears only for a non-null date, which CrewMath.fmt formats first.
        if (nd != null) {
            c.note("New finish date ${CrewMath.fmt(nd)}")
        }
    }
}
