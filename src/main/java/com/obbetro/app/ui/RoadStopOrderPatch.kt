package com.obbetro.app.ui

import com.obbetro.shared.J
import java.util.concurrent.CancellationException

// Persists the new order of each moved stop, then reloads.
internal suspend fun patchStopOrder(moved: List<Pair<Long, Double>>, c: Ctx) {
  try {
    // A failure skips the remaining patches.
    for ((id, ord) in moved) RoadApi.patchStop(c, id, J.obj("ord" to ord))
    c.toast("Stop order changed. Route and map updated.")
  } catch (e: Exception) {
    if (e is CancellationException) throw e
    c.toast(c.errText(e))
  }
  // Runs after failure too, showing partly saved orders.
  RoadStore.reload(c)
}
