/*
 * Posts the result map's undo value to the decision's option restore path, then calls refresh.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

suspend fun restoreOption(c: Ctx, q: DecCore.Q, res: Map<String, Any?>) { c.w("POST", "/api/decisions/${q.id}/options/restore", J.obj("undo" to res["undo"])); c.refresh() }
