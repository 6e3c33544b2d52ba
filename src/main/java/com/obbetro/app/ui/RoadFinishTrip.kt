package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Sfx
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * The finish request itself; reports through the [MutableState] handles directly.
 */
internal suspend fun CoroutineScope.finishRoadTrip(
  ctx: Ctx,
  trip: RTrip,
  reduce: Boolean,
  onClose: () -> Unit,
  onFinished: () -> Unit,
  highlightCount: Int,
  landed: MutableState<Boolean>,
  busy: MutableState<Boolean>,
) {
  try {
    RoadApi.finish(ctx, trip.id)
    // Set only after the request succeeds; a failed finish never marks the trip landed.
    landed.value = true
    // Plays the ding only when it is enabled and motion is not reduced.
    if (RoadStore.ding.value && !reduce) runCatching { Sfx.tick() }
    // Shorter pause under reduced motion before the sheet closes.
    delay(if (reduce) 300L else 1600L)
    // Busy is not cleared on success because the sheet closes anyway.
    onClose() // keeps busy
    onFinished()
    ctx.undo(
      "Trip finished · Saved to Trips" +
        (if (highlightCount > 0)
          " · " + RoadMoneyRules.plural(highlightCount, "highlight") + " → Memories"
        else ""),
      roadFinishUndoAction(ctx, trip),
    )
    // A failed list refresh is ignored.
    runCatching { trip.listId?.let { RoadStore.loadList(ctx, it) } }
  } catch (e: Exception) {
    // Cancellation is rethrown so it never shows as an error toast.
    if (e is CancellationException) throw e
    // Only a failure clears busy, letting the user retry.
    busy.value = false
    ctx.toast(ctx.errText(e))
  }
}
