/*
 * PATCHes the list's crew pay_by setting, then notes it; any value but hour is announced as day.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J

suspend fun setWorkersPayBy(c: Ctx, listId: Long, payBy: String) {
  c.w(
    "PATCH",
    "/api/lists/$listId/crew/settings",
    J.obj("pay_by" to payBy),
  )
  c.note(
    if (payBy ==
      "hour"
    ) {
      "New Workers Start on Pay by the Hour"
    } else {
      "New Workers Start on Pay by the Day"
    },
  )
}
