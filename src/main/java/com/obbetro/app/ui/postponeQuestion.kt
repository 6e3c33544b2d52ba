package com.obbetro.app.ui

import com.obbetro.shared.J

/** Marks the question for later, reopens it and moves on to the next one. */
internal suspend fun postponeQuestion(
    ctx: Ctx,
    q: DecCore.Q,
    nearby: Talk?,
    exhausted: Boolean,
    nextPool: List<DecCore.Q>,
) {
    // One request both marks it for later and reopens it, before moving on.
    ctx.w("PATCH", "/api/decisions/${q.id}", J.obj("later" to true, "state" to "open"))
    if (nearby != null) nextTalk(exhausted, ctx, nextPool, nearby, "later")
}
