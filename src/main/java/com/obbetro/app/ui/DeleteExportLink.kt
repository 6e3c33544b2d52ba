/*
 * Issues a DELETE on the given export link path.
 */
package com.obbetro.app.ui

suspend fun deleteExportLink(ctx: Ctx, path: String) {
    ctx.w("DELETE", path)
}
