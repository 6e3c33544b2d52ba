package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.o

/** Restore a history version as a copy, drop back and open the copy */
suspend fun MainActivity.restoreSnapshotCopy(id: Long, t: Long, whenOf: (Long) -> String, listName: String) {
  val res = w("POST",
    "/api/lists/$id/snapshots/restore",
    J.obj("t" to t, "copy" to true, "label" to whenOf(t)))
  // Falls back to the original list name when the response has no list object.
  val copy = res["list"].o()
  note("Restored as a copy: ${copy?.get("name") ?: listName}")
  // Leave the current view before opening the copy.
  back()
  res["list"].o()?.let { openList(it) }
}
