/*
 * Posts new option text to the options endpoint of question q.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

internal suspend fun addOption(c: Ctx, q: DecCore.Q, text: String) {
    c.w("POST", "/api/decisions/${q.id}/options", J.obj("text" to text))
}
