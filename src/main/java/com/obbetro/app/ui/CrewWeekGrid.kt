/*
 * Draws one job's attendance grid in Compose, with one column per day of a week and one row per
 * worker, from loosely typed maps for the job, its day records and its roster. It derives the
 * seven dates from the given Monday, picks which roster rows to show, then renders a header row,
 * one row of tappable cells per worker and a closing hint. It keeps no state: week changes leave
 * through onWeek, cell taps through onTap, and the caller supplies the pending cells as waiting.
 * Dates are compared as plain strings, so they must sort in calendar order, as yyyy-MM-dd does.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long
import com.obbetro.shared.truthy

/** The crew grid for one week: day columns, worker rows. [week] is the Monday; going back
 *  stops at the start week, and going ahead stops after the last day of a closed job. */
@Composable
internal fun CrewWeekGrid(
    job: Map<String, Any?>, workers: Map<Long, Map<String, Any?>>, jobRows: List<Map<String, Any?>>,
    week: String, today: String, last: String, write: Boolean, waiting: Set<String>,
    onWeek: (String) -> Unit, onTap: (worker: Map<String, Any?>, date: String) -> Unit,
) {
    val c = LocalPalette.current
    val days = jobjs(job["days"])
    val start = job["start_date"].toString()
    val closed = truthy(job["closed"])
    // The dates run from week through week plus six days, so with week a Monday they span Monday
    // to Sunday.
    val weekDates = (0..6).map { CrewMath.addDays(week, it.toLong()) }
    // Only days inside this week.
    val weekDays = days.filter { it["date"].toString() in weekDates.first()..weekDates.last() }
    val mine = weekDays.mapNotNull { long(it["worker_id"]) }.toSet()
    val everyone = days.mapNotNull { long(it["worker_id"]) }.toSet()
    // A roster row shows if the worker has a day this week, or has no day anywhere in the job and
    // is not archived. So someone with days only in other weeks is hidden, and an archived worker
    // still shows in a week they worked.
    val rows = jobRows.filter { w -> long(w["id"]) in mine || (long(w["id"]) !in everyone && !truthy(w["archived"])) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Back stays enabled only while week is after the Monday of the start week. Forward turns
        // off only when the job is closed and next week's Monday falls after last; for example,
        // with last on this week's Wednesday the button is disabled.
        CrewNav("Week of ${CrewMath.fmt(week)}", week > CrewMath.monday(start),
            !(closed && CrewMath.addDays(week, 7L) > last), "crew-wk",
            { onWeek(CrewMath.addDays(week, -7L)) }, { onWeek(CrewMath.addDays(week, 7L)) })

        if (rows.isEmpty()) {
            // A non-empty jobRows here means the roster exists but every worker was filtered out
            // for this week.
            Text(if (jobRows.isNotEmpty()) "Nobody worked this week. Tap Day to add the crew to a day."
                 else "Nobody on this job yet. Tap Day, then + Add Worker to This Day.",
                color = c.muted)
        } else {
            // Wider name column on tablets.
            val tablet = LocalConfiguration.current.screenWidthDp >= 600
            val croleW = if (tablet) 140.dp else 84.dp
            // The Min intrinsic height lets each day head fill the row's full height, so today's
            // accent box covers the whole header cell.
            Row(Modifier.height(androidx.compose.foundation.layout.IntrinsicSize.Min)) {
                Text("Crew", Modifier.width(croleW).padding(2.dp).align(Alignment.CenterVertically),
                    color = c.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                for (dt in weekDates) {
                    // Today gets the accent box.
                    Column(
                        Modifier.weight(1f).fillMaxHeight()
                            .crewTodayHead(dt == today, c.card, c.accent)
                            .padding(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(CrewMath.dayWord(dt), color = c.text, fontSize = 12.sp, lineHeight = 14.sp,
                            fontWeight = FontWeight.Bold)
                        // The day of the month comes from the last two characters with the leading
                        // zero dropped, so a date ending in 07 shows 7.
                        Text(dt.takeLast(2).trimStart('0'), color = c.muted,
                            fontSize = 12.sp, lineHeight = 14.sp)
                    }
                }
            }
            for (w in rows) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(buildAnnotatedString { append(w["name"].toString())
                        // Only workers paid by the hour get the muted " /h" suffix, matching the
                        // hourly hint below.
                        if (w["pay_by"] == "hour") withStyle(
                            SpanStyle(color = c.muted, fontSize = 12.sp, fontWeight = FontWeight.Normal)) { append(" /h") }
                    }, Modifier.width(croleW).padding(end = 4.dp), color = c.text, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    for (dt in weekDates) {
                        // The search covers all of the job's days, not just weekDays, and the
                        // first match wins if there are duplicates. The date check is plain
                        // equality with a String.
                        val d = days.firstOrNull { long(it["worker_id"]) == long(w["id"]) && it["date"] == dt }
                        // A missing record or missing units counts as 0, shown as not worked.
                        val units = long(d?.get("units")) ?: 0L
                        val hx = long(d?.get("hours_x100"))
                        val paid = truthy(d?.get("paid"))
                        val before = dt < start
                        // Pending keys take the form "workerId:date", so the caller must build
                        // waiting in that same form.
                        val marked = waiting.contains("${w["id"]}:$dt")
                        val spoken = CrewMath.dayLong(dt)
                        // Hours take precedence over units. Units is clamped to 0..2, so 5 reads
                        // as "full day" and -1 as "not worked".
                        val label = when {
                            before -> "not in this job"
                            hx != null -> "${CrewMath.hoursText(hx)} hours"
                            else -> listOf("not worked", "half day", "full day")[units.toInt().coerceIn(0, 2)]
                        }
                        val accessibleName = "${w["name"]}, ${spoken}: $label${if (paid) ", paid" else ""}"
                        // The fill is transparent before the start, ok for paid worked days, tick
                        // for unpaid worked days and card otherwise. Pending cells get a thicker
                        // warn border. Taps turn off when the user cannot write or the day is
                        // paid, which is what makes paid days locked.
                        Box(
                            Modifier.weight(1f).padding(2.dp).height(36.dp)
                                .clip(chamfer6)
                                .background(
                                    if (before) Color.Transparent
                                    else if (units > 0) (if (paid) c.ok else c.tick) else c.card)
                                .border(
                                    if (marked) 2.dp else 1.dp,
                                    if (marked) c.warn else c.line,
                                    chamfer6)
                                .clickable(enabled = write && !paid) { onTap(w, dt) }
                                .semantics { contentDescription = accessibleName }
                                .testTag("crew-cell"),
                            contentAlignment = Alignment.Center
                        ) {
                            // This follows the same order as the label: hours first, then ✓ for 2
                            // units and ½ for 1, blank before the start, and a dash otherwise.
                            Text(when {
                                hx != null -> CrewMath.hoursText(hx) + "h"
                                units == 2L -> "✓"; units == 1L -> "½"
                                before -> ""; else -> "–"
                            }, color = if (units > 0) c.ink else c.muted,
                                fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            if (write) {
                // This value is a payment count, not a flag; null is treated as zero below.
                val paid = long(job["payments_count"])
                // Each hint only when a row it applies to is shown.
                val hint = buildList {
                    if (rows.any { it["pay_by"] != "hour" }) add(
                        "Tap an empty day to mark a full day ✓. Tap a marked day to change it to ½ half or not worked.")
                    if (rows.any { it["pay_by"] == "hour" }) add("Hourly crew (/h): tap a day to enter the hours.")
                    if ((paid ?: 0L) > 0L) add("Green days are paid and locked.")
                }.joinToString(" ")
                Text(hint, color = c.muted, fontSize = 12.sp)
            } else if (closed) {
                // Read-only closed jobs get the reopen hint; read-only open jobs show no hint at
                // all.
                Text("This job is closed. Reopen job to change days.", color = c.muted,
                    fontSize = 12.sp, modifier = Modifier.testTag("crew-closedhint"))
            }
        }
    }
}
