/*
 * Posts to the given path, then notes that a new link was made.
 */
package com.obbetro.app.ui

suspend fun makeExportLink(ctx: Ctx, path: String) {
    ctx.w("POST", path); ctx.note("New link made")
}
