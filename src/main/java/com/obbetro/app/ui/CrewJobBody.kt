/*
 * Builds the job page's list items: a header whose Day/Week switch rewrites shared MutableState
 * holders for the view mode, week start and day, and a body that reads the same holders to draw
 * either a week grid or a day roster. Taps on grid cells end in a note, a dialog through onPick,
 * or a direct write through crewSetDay. Within this file those states are read and written only
 * through the private accessors at the end.
 */
package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_

/**
 * Shortens the receiver type of the two list-item builders below.
 */
private typealias Lb = LazyListScope

/**
 * The job page's header with its Day/Week switch. Switching to Week moves the week to the
 * Monday of the shown day; switching to Day shows today if it falls in the shown week, else
 * the week's first day. The chosen view is saved in the preferences.
 */
internal fun Lb.crewJobHeaderItem(
    palette: Palette,
    weekStart: MutableState<String>,
    day: MutableState<String>,
    today: String,
    preferences: SharedPreferences,
    viewMode: MutableState<String>,
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Groups, null, Modifier.size(20.dp), tint = palette.accent); Spacer(
                Modifier.width(8.dp),
            )
            Text(
                "Days worked",
                Modifier.weight(1f),
                color = palette.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Box(Modifier.width(150.dp)) {
                // The third argument turns each key into a tag, giving "crew-vday" or
                // "crew-vweek". In the Day branch, today is chosen only when it lies from the week
                // start through six days after it; otherwise the week start itself is chosen.
                CrewSeg(
                    listOf("day" to "Day", "week" to "Week"),
                    crewViewMode(viewMode),
                    { "crew-v$it" },
                    false,
                ) { k ->
                    if (k == "week") setCrewWeekStart(weekStart, CrewMath.monday(crewDay(day))) else setCrewDay(day,
                        if (today < crewWeekStart(weekStart) || today > CrewMath.addDays(crewWeekStart(weekStart),
                                6)
                        ) crewWeekStart(weekStart) else today,
                    )
                    // The mode changes only after the week or day has been moved, and the key is
                    // stored under crewViewKey with apply.
                    setCrewViewMode(viewMode, k); preferences.edit().putString(crewViewKey, k).apply()
                }
            }
        }
    }
}

/** The job page's body: the week grid or the day roster, by the chosen view. */
internal fun Lb.crewJobBody(
    db: Map<String, Any?>,
    job: Map<Long, Map<String, Any?>>,
    jobWorkers: List<Map<String, Any?>>,
    today: String,
    job0: String,
    crewJ: Boolean,
    log: Set<String>,
    weekStart: MutableState<String>,
    rows: List<Map<String, Any?>>,
    jobStart: String,
    ctx: Ctx,
    onPick: (CrewDlg) -> Unit,
    jobId: Long, day: MutableState<String>,
    rowContent: (String, String, String, Boolean, suspend () -> Unit) -> Unit,
    viewMode: MutableState<String>,
) {
    item {
        // Any mode value other than "week" shows the roster.
        if (crewViewMode(viewMode) == "week") {
            val ws = crewWeekStart(weekStart)
            // For a tapped cell, the row used is the first one whose worker_id and date both
            // match; any later duplicates are ignored.
            CrewWeekGrid(db,
                job,
                jobWorkers,
                ws,
                today,
                job0,
                crewJ,
                log,
                { setCrewWeekStart(weekStart, it) }) { w, date ->
                val row = rows.firstOrNull { long_(it["worker_id"]) == long_(w["id"]) && it["date"] == date }
                when {
                    // This check comes first, so no dialog or write happens for a date before
                    // jobStart, even for hourly workers.
                    date < jobStart -> ctx.note("This job starts ${CrewMath.dayLong(jobStart)}")
                    // The row's hours_x100 is passed on as stored, so 750 stays 750; it is 0 when
                    // there is no row or no value.
                    w["pay_by"] == "hour" -> onPick(CrewDlg.Hours(w, date, long_(row?.get("hours_x100")) ?: 0L))
                    // A worker not paid by the hour with no row for that date gets a write
                    // straight away, without a dialog; an existing row opens DayPick with its
                    // units, or 0 when missing.
                    row == null -> crewSetDay(ctx, jobId, db, w, date, 2L, null)
                    else -> onPick(CrewDlg.DayPick(w, date, long_(row["units"]) ?: 0L))
                }
            }
        } else {
            val d = crewDay(day)
            // The roster gets a setter for the day, so moving through days inside it updates the
            // shared day state.
            CrewRoster(ctx, jobId, db, job, d, today, crewJ, log, { setCrewDay(day, it) }, onPick, rowContent)
        }
    }
}

/** A worker's name over their balance, inside a balance card. */
@Composable
internal fun ColumnScope.CrewWorkerBal(
    workers: Map<Long, Map<String, Any?>>,
    bal: Map<String, Any?>,
    palette: Palette,
    format: (Long) -> String,
) {
    // A balance whose worker is not in the map shows an empty name, and a missing bal_net shows as
    // 0.
    val worker = workers[long_(bal["worker_id"])]
    Text(worker?.get("name")?.toString() ?: "", color = palette.text, fontWeight = FontWeight.Bold)
    CrewBalRow(long_(bal["bal_net"]) ?: 0L, format)
}

// Readers and writers of the job page's view state.
private fun crewViewMode(state: MutableState<String>): String = state.value
private fun setCrewViewMode(state: MutableState<String>, v: String) { state.value = v }
private fun crewWeekStart(state: MutableState<String>): String = state.value
private fun setCrewWeekStart(state: MutableState<String>, v: String) { state.value = v }
private fun crewDay(state: MutableState<String>): String = state.value
private fun setCrewDay(state: MutableState<String>, v: String) { state.value = v }

/**
 * The preferences key that the header's switch writes the chosen view to.
 */
private val crewViewKey = "crewview"
