/*
 * Deletes a person or leaves a household by membership id, then shows a note.
 */
package com.obbetro.app.ui

suspend fun removeOrLeave(what: String, ctx: Ctx, membership: Map<String, Any?>, name: String) {
    // Any value other than remove counts as leave.
    if (what == "remove") {
        ctx.w("DELETE", "/api/people/${membership["id"]}")
        ctx.note("Removed $name")
    } else {
        ctx.w("DELETE", "/api/households/${membership["id"]}/membership")
        ctx.note("Left $name")
    }
}
