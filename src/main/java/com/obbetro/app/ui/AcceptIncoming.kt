/*
 * POSTs an accept for invitation i["id"] via ctx.w, then notes its inviter, or "Someone" if none
 * is given.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

suspend fun AcceptIncoming(ctx: Ctx, i: Map<String, Any?>): Unit {
    ctx.w("POST", "/api/people/incoming/" + i["id"] + "/accept", J.obj())
    ctx.note("Connected with " + (i["inviter"] ?: "Someone"))
}
