/*
 * PATCHes the path with a body that holds only the given title_mode.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

suspend fun setTitleMode(ctx: Ctx, path: String, mode: String) {
    ctx.w("PATCH", path, J.obj("title_mode" to mode))
}
