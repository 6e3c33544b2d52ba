package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun setNeed(c: Ctx, q: DecCore.Q, on: Boolean, pp: DecCore.Person) {
    // Toggles the person's membership in the question's "need" list
    val need = if (on) q.need - pp.id else q.need + pp.id
    // Sends the whole updated need list, not just pp.id.
    c.w("PATCH", "/api/decisions/${q.id}", J.obj("need" to need.toMutableList()))
}
