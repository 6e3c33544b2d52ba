/*
 * Patches the household name, then shows a Renamed note.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

suspend fun renameHousehold(ctx: Ctx, name: String) {
    ctx.w("PATCH", "/api/household", J.obj("name" to name))
    ctx.note("Renamed")
}
