/*
 * PATCHes the question's by field to v; clearBy sends null.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun setBy(c: Ctx, q: DecCore.Q, v: String) {
    c.w("PATCH", "/api/decisions/${q.id}", J.obj("by" to v))
}
