/*
 * Sends POST to the worker's restore path, then notes their name.
 */
package com.obbetro.app.ui

suspend fun restoreCrewWorker(c: Ctx, listId: Long, w: Map<String, Any?>) {
  val id = w["id"]

  c.w("POST", "/api/lists/$listId/crew/workers/$id/restore")

  c.note("${w["name"]} is back on your crew")
}
