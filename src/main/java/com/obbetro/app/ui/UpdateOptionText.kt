/*
 * PATCHes new text for one option, addressed by question and option ids.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun updateOptionText(c: Ctx, x: DDlg.Option, v: String) {
    c.w("PATCH", "/api/decisions/${x.q.id}/options/${x.o.id}",
        J.obj("text" to v))
}
