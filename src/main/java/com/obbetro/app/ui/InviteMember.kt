/*
 * Posts the trimmed email as a people invitation and confirms it.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

suspend fun inviteMember(ctx: Ctx, email: String) {
    ctx.w("POST", "/api/people/invite", J.obj("email" to email.trim()))
    ctx.note("Invitation sent to ${email.trim()}")
}
