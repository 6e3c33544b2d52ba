/*
 * Sends the opposite of q.later; dlg must be a DDlg.More, or the cast throws.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun toggleLater(ctx: Ctx, dlg: DDlg?) {
    val q = (dlg as DDlg.More).q
    ctx.w("PATCH", "/api/decisions/${q.id}", J.obj("later" to !q.later))
}
