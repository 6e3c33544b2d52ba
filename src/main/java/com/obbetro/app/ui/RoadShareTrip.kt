package com.obbetro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the share request; reports through the [MutableState] handle directly.
 */
internal suspend fun CoroutineScope.shareRoadTrip(
  ctx: Ctx,
  context: Context,
  trip: RTrip,
  onClose: () -> Unit,
  busy: MutableState<Boolean>,
) {
  try {
    roadSharePdf(ctx, context, trip)
    onClose()
  } catch (e: Exception) {
    // Cancellation is rethrown; the finally block still clears busy.
    if (e is CancellationException) throw e
    // An IllegalStateException shows its own message, or a fallback if it has none.
    ctx.toast(
      when (e) {
        is IllegalStateException -> e.message ?: "Could not make the PDF. Try again."
        else -> ctx.errText(e)
      },
    )
  } finally {
    busy.value = false
  }
}
