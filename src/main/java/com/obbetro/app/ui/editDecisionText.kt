/*
 * Patches a question's text; dlg must be a DDlg.Edit, since any other value, null included, makes
 * the cast throw.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun editDecisionText(ctx: Ctx, dlg: DDlg?, newText: String) {
    val q = (dlg as DDlg.Edit).q
    ctx.w("PATCH", "/api/decisions/${q.id}", J.obj("text" to newText))
}
