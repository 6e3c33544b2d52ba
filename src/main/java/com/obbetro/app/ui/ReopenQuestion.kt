/*
 * Posts an empty body to the question's reopen endpoint.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun reopenQuestion(c: Ctx, q: DecCore.Q) {
    c.w("POST", "/api/decisions/${q.id}/reopen", J.obj())
}
