package com.obbetro.app.ui

import com.obbetro.shared.J

/** Post a count delta for the item. */
suspend fun postCountDelta(ctx: Ctx, id: Long, was: Long) {
    // was goes out unchanged as the delta, with no sign change here.
    ctx.w("POST", "/api/items/$id/count", J.obj("delta" to was))
}
