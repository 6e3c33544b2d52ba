/*
 * Passes POST, a path holding the decision id, and the text under key text to w.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

suspend fun postComment(c: Ctx, q: DecCore.Q, text: String) { c.w("POST", "/api/decisions/${q.id}/comments", J.obj("text" to text)) }
