/*
 * Builds the crew history section of a lazy list and the worker card actions that open crew
 * dialogs. The history shows a header, then an error, loading or empty line depending on state,
 * then one card per log entry. Each card formats its amount in the currency of the job it names,
 * and its timestamp in local time. The worker actions each pass a dialog value to the given
 * setter.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.WhenParser
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats a log timestamp; falls back to the raw value when it can't be parsed. */
private fun crewTs(ts: String?): String = runCatching {
    // A timestamp without 'T', such as "yyyy-MM-dd HH:mm:ss", gets 'T' in place of the space and a
    // trailing "Z", so it is read as UTC; a null ts throws here and yields "".
    val s = if (ts!!.contains('T')) ts else ts.replace(' ', 'T') + "Z"
    // A null parse result throws, so runCatching falls back to the raw string.
    val ms = Offline.parseIsoMs(s)!!
    // Uses the device's default time zone with English month names.
    SimpleDateFormat("MMM d, " + WhenParser.hm, Locale.US).format(Date(ms))
}.getOrDefault(ts ?: "")

/** Readable one-line summary of a crew log row: the action in words, then the job, the worker and
 *  any amount. */
private fun crewLogText(action: String, d: Map<String, Any?>, money: (Long) -> String): String =
    listOfNotNull(
        action.replace('_', ' ').replace('.', ' ').replaceFirstChar { it.uppercase() },
        s(d["job"]), s(d["worker"]), (long_(d["cents"]) ?: long_(d["total"]))?.let(money),
    ).joinToString(" · ")

/** Crew change history list. */
internal fun LazyListScope.crewHistory(
    ld: Map<String, Any?>?,
    err: String?,
    jobs: List<Map<String, Any?>>,
    curOf: (Map<String, Any?>) -> String?, defCur: String?,
) {
    val log = jobjs(ld?.get("log"))
    item { Text("RECENT CREW CHANGES", color = LocalPalette.current.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp) }
    // Error and loading never show together, but the error line can appear above the empty
    // message.
    if (err != null) item { ErrLine(err) }
    if (ld == null && err == null) item { Text("Loading...", color = LocalPalette.current.muted, fontSize = 13.sp) }
    if (ld != null && log.isEmpty()) item { Text("No crew changes yet.", color = LocalPalette.current.muted, fontSize = 13.sp) }
    // Jobs sharing an id or name keep only the last one in each map.
    val byId = jobs.associateBy { long_(it["id"]) }
    val byName = jobs.associateBy { it["name"].toString() }
    // Log ids must be unique, since lazy list keys must be distinct.
    items(log, key = { "h" + it["id"] }) { e ->
        val palette = LocalPalette.current
        val det = o(e["detail"]) ?: J.obj()
        // The recorded currency is used only when the job can no longer be found.
        val cur = when (val job = byId[long_(det["job_id"])] ?: byName[det["job"].toString()]) {
            null -> s(det["currency"]) ?: defCur
            else -> curOf(job)
        }
        // The formatter is rebuilt only when the resolved currency changes.
        val action = remember(cur) { CrewHistoryMoneyFormatter(cur) }
        Column(Modifier.fillMaxWidth().clip(chamfer6).background(palette.card).border(1.dp, palette.line, chamfer6).padding(10.dp)
            .testTag("crew-log"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // An action such as "worker.pay_added" reads "Worker pay added", followed by the job,
            // the worker and the amount, with missing parts dropped.
            Text(crewLogText(e["action"].toString(), det, action), color = palette.text, fontSize = 14.sp)
            Text((s(e["by"]) ?: "Someone") + " · " + crewTs(s(e["ts"])), color = palette.muted, fontSize = 12.sp)
        }
    }
}

// Worker card actions: each opens the matching dialog.
internal fun workerFormAction(set: (CrewDlg) -> Unit, w: Map<String, Any?>?) = set(CrewDlg.WorkerForm(w))
/**
 * An advance opens a line dialog for this one worker.
 */
internal fun advanceAction(set: (CrewDlg) -> Unit, w: Map<String, Any?>) = set(CrewDlg.Line("advance", null, listOf(w), null))
internal fun rateAction(set: (CrewDlg) -> Unit, w: Map<String, Any?>) = set(CrewDlg.Rate(w, null))
internal fun removeAction(set: (CrewDlg) -> Unit, w: Map<String, Any?>, rate: Map<String, Any?>) = set(CrewDlg.Remove(w, rate))
