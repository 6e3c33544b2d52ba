/*
 * Renders the page for one crew job. While the job map is null, it shows only the error line, or a
 * loading indicator when there is no error. Otherwise it works out flags, lists, date bounds, a
 * worker roster and a money formatter from the job map, puts the edit and delete icons in the page
 * header, and passes everything to crewJobPageItems to fill a LazyColumn. The week and shown-day
 * states are keyed on the job id, so they reset when another job is loaded, while the view mode is
 * read from prefs under "crewview".
 */
package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

// Job page: header with edit and delete actions, then the lazy list of the job's items.
@Composable
internal fun CrewJobPage(ctx: Ctx, listId: Long, job: Map<String, Any?>?, err: String?, workers: Map<Long, Map<String, Any?>>, jobs: List<Map<String, Any?>>, today: String, canWrite: Boolean, cur: String?, prefs: SharedPreferences, onBack: () -> Unit, openMat: () -> Unit, openWorker: (Long) -> Unit, show: (CrewDlg) -> Unit, confirm: (String, String, String, Boolean, suspend () -> Unit) -> Unit, gone: () -> Unit) {
  val pal = LocalPalette.current
  // A null job stops here, so nothing below runs until a job map arrives.
  if (job == null) {
    Page("Job", null, onBack) {
      ErrLine(err)
      if (err == null) {
        Loading()
      }
    }
    return
  }
  val jid = long_(job["id"]) ?: 0L
  val closed = truthy(job["closed"])
  // Editing needs write access and an open job; a closed job is read-only even for writers.
  val edit = canWrite && !closed
  val days = jobjs(job["days"])
  val lines = jobjs(job["lines"])
  val settle = jobjs(job["settle"])
  val payments = jobjs(job["payments"])
  val payCount = long_(job["payments_count"]) ?: 0L
  val start = job["start_date"].toString()
  // For an open job, the end is the greatest of today, the target date and the start, compared as
  // plain strings, so this assumes a date format that sorts lexically.
  val end = if (closed && s(job["end_date"]) != null) job["end_date"].toString() else listOf(today, s(job["target_date"]) ?: "", start).max()
  val view = remember { mutableStateOf(prefs.getString("crewview", "day") ?: "day") }
  // A closed job opens on its end date, falling back to the start date. An open job opens on today
  // once it has started, and on its start date before that.
  val shown = remember(jid) { mutableStateOf(if (closed) s(job["end_date"]) ?: start else if (today >= start) today else start) }
  // The week is the Monday of today when today lies within start to end. Otherwise it uses the
  // start for closed or not-yet-started jobs, and the end for open jobs past their end.
  val mon = remember(jid) { mutableStateOf(CrewMath.monday(if (today >= start && today <= end) today else if (closed || today < start) start else end)) }
  val workerIds = (a(job["worker_ids"])
    ?.mapNotNull({ id -> long_(id) }) ?: emptyList())
    .mapNotNull({ id -> workers[id] })
  // Assigned workers come first, then anyone with a day entry. distinctBy keeps the first copy of
  // each id, and ids missing from workers are dropped.
  val roster = (jobjs(null) + workerIds + days.mapNotNull({ day -> workers[long_(day["worker_id"])] })).distinctBy({ worker -> worker["id"] })
  val waiting = a(job["_waiting"])?.map({ name -> name.toString() })?.toSet() ?: emptySet()
  // One cents decision covers all totals and rows, so every amount on the page shows the same
  // precision.
  val cents = CrewMath.hasCents(*arrayOf(job["paid_total"], job["due_total"], job["back_total"], job["total"], settle.map({ row -> row["owed"] }), settle.map({ row -> row["gross"] }), payments.map({ payment -> payment["total"] })))
  val money = { v: Long -> CrewMath.money(v, cur, cents) }
  val progress = o(job["progress"])
  // The stamp shows only when at least one day has elapsed and over is negative.
  val stamp = if (progress != null && (long_(progress["elapsed"]) ?: 0L) >= 1L && (long_(progress["over"]) ?: 0L) < 0L) {
    "Day " + progress["elapsed"] + " of " + progress["total"]
  } else {
    null
  }
  Page(job["name"].toString(), listOfNotNull(*arrayOf(CrewMath.range(job), stamp, s(job["note"])?.takeIf({ note -> note.isNotBlank() }))).joinToString(" \u00b7 "), onBack, {
    if (edit) {
      SqIcon(Icons.Outlined.Edit, "Edit Job", tag = "crew-editjob", onClick = {
        show(CrewDlg.JobForm(job))
      })
    }
    // Delete is offered only while the job has no recorded payments.
    if (edit && payCount == 0L) {
      SqIcon(Icons.Outlined.Delete, "Delete Job", tag = "crew-deljob", onClick = {
        confirmDeleteJob(confirm, job, ctx, listId, jid, gone)
      })
    }
  }) {
    ErrLine(err)
    val modifier = Modifier.fillMaxSize(1.0f).testTag("crew-jobpage")
    val padding = PaddingValues(16.dp, 10.dp, 16.dp, 48.dp)
    val spacing = Arrangement.spacedBy(10.dp)
    LazyColumn(modifier = modifier, contentPadding = padding, verticalArrangement = spacing) {
      crewJobPageItems(closed, settle, job, edit, payCount, payments, canWrite, days, lines, pal, ctx, listId, jid, mon, shown, today, prefs, view, workers, roster, end, waiting, start, show, confirm, money, openMat, cur, openWorker)
    }
  }
}
