package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

// Logs an unplanned stop (plus an optional expense), then highlights it and opens its detail sheet.
internal suspend fun logUnplannedStop(
    pl: RpPlan, c: Ctx, t: RTrip,
    nm: String, ts: Long,
    close: () -> Unit,
    ready: MutableState<Boolean>,
    kind: MutableState<String>,
    lat: MutableState<Double?>,
    lng: MutableState<Double?>,
    region: MutableState<String>,
    cost: MutableState<String>,
    busy: MutableState<Boolean>,
) {
  try {
    // Wait until the sheet is ready before the stop is added.
    while (!ready.value) delay(100)
    // Summed before the stop and expense are added, so the odometer animates from the pre-log
    // total; soft-deleted expenses are skipped.
    val total = pl.f.expenses.filter { it.deletedAt.isNullOrEmpty() }.sumOf { it.amt }
    val stop = RoadApi.addStop(c, t.id, J.obj(
      "name" to nm, "kind" to kind.value, "planned" to false, "done" to true,
      "done_ts" to ts, "lat" to lat.value, "lng" to lng.value,
      "done_lat" to lat.value, "done_lng" to lng.value,
      "region" to region.value.ifEmpty { null }, "day" to pl.today,
    ))
    // An empty or unparseable cost counts as zero, so no expense is added.
    val cents = CrewMath.parseCents(cost.value) ?: 0L
    if (cents > 0) {
      val catMap = mapOf("hotel" to "hotel", "food" to "food", "sc" to "ev", "sight" to "act")
      // Payer is the current user's traveller, else the first; with no travellers by_k is sent
      // empty.
      val by = t.travellers.firstOrNull { it.userId != null && it.userId == c.me } ?: t.travellers.firstOrNull()
      RoadApi.addExpense(c, t.id, J.obj(
        "amt" to cents, "cat" to (catMap[kind.value] ?: "other"),
        "by_k" to (by?.k ?: ""), "stop_id" to stop.id,
      ))
    }
    close()
    // Arrival chime + haptic once the stop is logged.
    RP.ding(); pl.haptic()
    RoadStore.reload(c)
    // Add a first-time region to the trip's regions.
    if (region.value.isNotEmpty() && !t.regions.contains(region.value)) {
      // A failed region save is ignored; the stop is already logged.
      runCatching { RoadApi.saveTrip(c, t.id, J.obj("regions" to ArrayList(t.regions + region.value))) }
    }
    RpFx.land.value = stop.id
    RpFx.odoFrom.value = total            // pop the odometer for this log
    pl.setSub("history"); // land in history
    c.undo(
      "Logged · $nm · ${RP.tsTime(ts)}",
      { deleteStopAndReload(c, stop) },
    )
    delay(if (pl.reduce) 450 else 950)
    if (!pl.sheetOpen()) pl.open(RpSheet.Stop(stop.id))
  } catch (e: Exception) {
    // Cancellation must propagate, not show as an error toast.
    if (e is CancellationException) throw e
    busy.value = false
    c.toast(c.errText(e))
  }
}
