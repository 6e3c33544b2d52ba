/*
 * Renders one day of a job's crew roster. It takes the entries in job["days"] for that date, pairs
 * each one with its worker record and sorts them by worker name. A header steps between days,
 * bounded by the job's start date and, once the job is closed, its end date. Each entry becomes a
 * card tinted by its sync or paid status. Add and copy buttons and a totals line follow. All
 * changes go out through the onDay, show and confirm callbacks, and the function keeps no state of
 * its own.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy

// One day of a job's crew, with its add and copy actions.
@Composable
internal fun CrewRoster(
    ctx: Ctx,
    listId: Long,
    job: Map<String, Any?>,
    workers: Map<Long, Map<String, Any?>>,
    day: String,
    today: String,
    write: Boolean,
    waiting: Set<String>,
    onDay: (String) -> Unit,
    show: (CrewDlg) -> Unit,
    confirm: (String, String, String, Boolean, suspend () -> Unit) -> Unit,
) {
    val p = LocalPalette.current
    val days = jobjs(job["days"])
    val start = job["start_date"].toString()
    val closed = truthy(job["closed"])
    // The end date applies only to closed jobs; a closed job with no end_date falls back to its
    // start date.
    val end = if (closed) s(job["end_date"]) ?: start else null
    val cur = s(job["cur"])
    val onDate = days.filter { it["date"] == day }
    // Entries whose worker_id has no match in workers are dropped, so they never show up in the
    // rows or the totals.
    val rows = onDate
        .mapNotNull { e -> workers[long_(e["worker_id"])]?.let { e to it } }
        .sortedBy { it.second["name"].toString() }
    // Dates are compared as strings; this picks the latest day before the shown day that has any
    // entry.
    val prevDay = days.filter { it["date"].toString() < day }
        .maxOfOrNull { it["date"].toString() }
    // Entries of the last earlier day, leaving out archived workers
    val prevRows = if (prevDay == null) emptyList()
        else days.filter { it["date"] == prevDay }
            .filter { e -> !truthy(workers[long_(e["worker_id"])]?.get("archived")) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Stepping back is enabled only after the start date. Stepping forward stays open for an
        // open job and, for a closed one, only while before its end.
        CrewNav(
            (if (day == today) "Today · " else "") + CrewMath.dayLong(day),
            day > start,
            !closed || end == null || day < end,
            "crew-day",
            { onDay(CrewMath.addDays(day, -1)) },
            { onDay(CrewMath.addDays(day, 1)) },
        )
        if (day < start) {
            Text("This job starts ${CrewMath.dayLong(start)}.", color = p.muted)
        } else if (rows.isEmpty()) {
            // Closed or read-only views say the day is finished; otherwise the wording invites
            // adding workers.
            Text(
                if (closed || !write) "Nobody worked this day." else "Nobody on this day yet.",
                color = p.muted,
            )
        } else {
            rows.forEach { (entry, w) ->
                val paid = truthy(entry["paid"])
                // Paid entries keep their card but lose their edit actions.
                val action = write && !paid
                // This key must match the "workerId:day" form stored in waiting to flag unsynced
                // edits.
                val wkey = "${w["id"]}:$day"
                // Waiting to sync takes precedence over paid in the card's tint.
                val statusColor = when {
                    waiting.contains(wkey) -> p.warn
                    paid -> p.ok
                    else -> null
                }
                AtCard(Modifier.testTag("crew-rrow"), statusColor) {
                    crewRosterCardContent(w, entry, action, show, day, confirm, ctx, listId, job, p, cur ?: "", paid,
                        waiting, wkey)
                    if (waiting.contains(wkey)) {
                        Text(
                            "Waiting to sync",
                            modifier = Modifier.fillMaxWidth(),
                            color = p.warn, fontSize = 12.sp,
                        )
                    }
                }
            }
        }
        if (write && day >= start) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GradButton("+ Add Worker to This Day", Modifier.weight(1f)
                    .testTag("crew-addday")) { show(CrewDlg.AddDay(day)) }
            }
        }
        if (write && day >= start && prevRows.isNotEmpty() && prevDay != null) {
            // The label says Yesterday only when the earlier day is exactly one day back;
            // otherwise it names that day.
            OutlineButton(
                if (prevDay == CrewMath.addDays(day, -1)) "Copy Crew from Yesterday"
                    else "Copy Crew from ${CrewMath.dayWord(prevDay)}",
                Modifier.testTag("crew-copyday"),
            ) { show(CrewDlg.CopyDay(day, prevDay)) }
        }
        if (rows.isNotEmpty()) {
            // Units count only for entries without hours_x100, and hours are summed separately.
            // For example, entries with hours_x100=250 and with units=2 give tu=2 and th=250.
            val tu = rows.sumOf { (e, _) -> if (e["hours_x100"] == null) long_(e["units"]) ?: 0L else 0L }
            val th = rows.sumOf { (e, _) -> long_(e["hours_x100"]) ?: 0L }
            Text("${rows.size} worked · ${CrewMath.workText(tu, th)}", color = p.muted, fontSize = 12.sp)
        }
    }
}
