/*
 * Downloads a trip's report PDF and hands it to the system share sheet. shareRoadTrip wraps
 * roadSharePdf: it closes the sheet only on success, shows a toast on failure, and always clears
 * busy. roadSharePdf fetches and writes the file on the IO dispatcher, then builds a content URI
 * and launches a chooser.
 */
package com.obbetro.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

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
    // Rethrowing cancellation keeps coroutine cancellation intact, and the finally block still
    // clears busy.
    if (e is CancellationException) throw e
    // A non-success HTTP status arrives as IllegalStateException with its own message, while other
    // errors are shown through errText.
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

/** Downloads the trip's report PDF into the cache and opens the share sheet for it. */
internal suspend fun roadSharePdf(ctx: Ctx, context: Context, trip: RTrip) {
  val file = withContext(Dispatchers.IO) {
    val req = ctx.app.api.headers(Request.Builder().url(ctx.app.api.base + RoadApi.pdfPath(trip.id)))
      .header("Accept", "application/pdf").build()
    ctx.app.api.http.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw IllegalStateException("Could not make the PDF. Try again.")
      val dir = File(context.cacheDir, "road").apply { mkdirs() }
      // Writing to the same name again overwrites the earlier copy of the PDF.
      File(dir, RoadMoneyRules.pdfName(trip.name)).apply { writeBytes(resp.body.bytes()) }
    }
  }
  // The authority must match a FileProvider declared as packageName + ".scan", or getUriForFile
  // throws.
  val uri = FileProvider.getUriForFile(context, context.packageName + ".scan", file)
  // The read-permission flag lets the receiving app open the content URI.
  val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  context.startActivity(Intent.createChooser(send, "Share Trip Report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
