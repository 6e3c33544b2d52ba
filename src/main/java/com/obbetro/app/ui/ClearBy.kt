/*
 * PATCHes the question's by field to null, the opposite of setBy.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun clearBy(c: Ctx, q: DecCore.Q) {
    c.w("PATCH", "/api/decisions/${q.id}", J.obj("by" to null))
}
