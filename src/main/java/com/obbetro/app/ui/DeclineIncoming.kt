/*
 * POSTs a decline for incoming invite i["id"] through ctx.w, then notes it.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

suspend fun DeclineIncoming(ctx: Ctx, i: Map<String, Any?>): Unit {
    ctx.w("POST", "/api/people/incoming/" + i["id"] + "/decline", J.obj())
    ctx.note("Declined")
}
