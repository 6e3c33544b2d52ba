/*
 * Posts the list's plan flag to the server, then shows a note matching the new value.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

suspend fun Ctx.setPlanTogether(listId: Long, v: Boolean) {
    w("POST", "/api/lists/$listId/plan", J.obj("plan" to v)); note(if(v) "Plan Together On" else "Plan Together Off")
}
