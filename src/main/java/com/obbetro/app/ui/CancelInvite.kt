/*
 * POSTs a cancel for invite i["id"] through ctx.w, then notes the cancellation.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

suspend fun CancelInvite(ctx: Ctx, i: Map<String, Any?>): Unit {
    ctx.w("POST", "/api/people/invites/" + i["id"] + "/cancel", J.obj())
    ctx.note("Invitation canceled")
}
