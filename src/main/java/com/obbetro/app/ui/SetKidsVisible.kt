/*
 * PUTs the kids-visibility flag v for person m through ctx.w, then notes a message that depends on
 * v.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

suspend fun SetKidsVisible(ctx: Ctx, m: Map<String, Any?>, v: Boolean): Unit {
    ctx.w("PUT", "/api/people/" + m["id"] + "/kids", J.obj("visible" to v))
    ctx.note(
        if (v) {
            "Your kids can now see " + m["display_name"]
        } else {
            "Hidden from your kids"
        },
    )
}
