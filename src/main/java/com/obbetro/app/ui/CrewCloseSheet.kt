/*
 * Lets a user choose which days each worker is paid for, and closes a job once the user confirms.
 * The shared picked map, keyed by worker id, holds the ticked dates for each worker in day-picking
 * mode. togglePickedDays adds or removes a worker's entry. PayDayPicks shows one row per date and
 * sends each tap to togglePayDay, which edits that entry. CrewCloseSheet calls crewCloseJob
 * through c.tryAct only after its confirm box is ticked.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_

// Pieces of CrewPaySheet's pay-days sheet.

// Leaving day picking pays every day again; entering it starts with all days ticked.
private fun togglePickedDays(picking: Boolean, picked: SnapshotStateMap<Long, Set<String>>, workerId: Long, dates: List<String>) {
    // Dropping the entry means no subset is kept for this worker.
    if (picking) {
        picked.remove(workerId)
    } else {
        // Every listed date becomes ticked, so dates [d1, d2] give the set {d1, d2}.
        picked[workerId] = dates.toSet()
    }
}

/** One Pick row per day; the label carries the day's hours, or "½" for a half day. */
@Composable
private fun PayDayPicks(
    dates: List<String>,
    picking: Boolean,
    picked: SnapshotStateMap<Long, Set<String>>,
    workerId: Long,
    w: Map<String, Any?>,
    ctx: Ctx,
    name: String,
) {
    for (date in dates) {
        // Outside picking mode nothing shows as ticked, even if an entry remains in the map.
        val ticked = picking && picked[workerId]?.contains(date) == true
        val day = jobjs(w["days"]).firstOrNull { it["date"] == date }
        // A day's hours_x100 takes priority over its units; a day with neither gets no suffix.
        val extra = long_(day?.get("hours_x100"))?.let { " " + CrewMath.hrs(it) }
            ?: if (long_(day?.get("units")) == 1L) " \u00bd" else ""
        Pick(CrewMath.dayWord(date) + " " + CrewMath.fmt(date) + extra, ticked, "crew-payday") {
            togglePayDay(picking, picked, workerId, date, ctx, name)
        }
    }
}

// The last ticked day can't be unticked; the worker is skipped instead.
private fun togglePayDay(
    picking: Boolean,
    picked: SnapshotStateMap<Long, Set<String>>,
    workerId: Long,
    date: String,
    ctx: Ctx,
    name: String,
) {
    // Taps do nothing unless the sheet is in picking mode.
    if (!picking) return
    val days = picked[workerId] ?: emptySet()
    if (date in days) {
        // With {d1, d2}, tapping d1 leaves {d2}; tapping d2 then only shows the note.
        if (days.size == 1) {
            ctx.note("Untick $name to skip them")
        } else {
            picked[workerId] = days - date
        }
    } else {
        picked[workerId] = days + date
    }
}

/**
 * The label follows the worker's deduct flag, and a missing flag reads as "Don't".
 */
@Composable
private fun RowScope.DeductOwedLabel(deduct: SnapshotStateMap<Long, Boolean>, workerId: Long, palette: Palette) {
    Text(
        if (deduct[workerId] == true) "Take Off What He Owes" else "Don't Take Off What He Owes",
        color = palette.accent,
    )
}

/** Close-job sheet — final figures + a tick-to-confirm box. */
@Composable
internal fun CrewCloseSheet(c: Ctx, listId: Long, j: Map<String, Any?>, cur: String, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    var confirmed by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // A missing count shows as "0 payments"; only exactly 1 drops the plural "s".
    val count = long_(j["payments_count"]) ?: 0L
    CrewAsk(
        "Close Job", onDismiss, "Close Job",
        body = {
            Row {
                Text("Final total", color = p.text, modifier = Modifier.weight(1f))
                Text(CrewMath.money(long_(j["total"]) ?: 0L, cur), color = p.text, fontWeight = FontWeight.ExtraBold)
            }
            Text(
                "$count payment${if (count == 1L) "" else "s"} · ${CrewMath.workText(long_(j["units"]), long_(j["hours_x100"]))}. A closed job can't be changed; you can reopen it later.",
                color = p.muted,
                fontSize = 13.sp,
            )
            CrewCheck("Yes, this job is finished", confirmed, null, "crew-closeconfirm") {
                confirmed = !confirmed
            }
            FormError(err)
        },
        onOk = {
            if (!confirmed) {
                // Nothing is sent to crewCloseJob until the box is ticked.
                err = "Tick the box to close the job"
            } else {
                c.tryAct({ e ->
                    err = e
                    // A null result clears the error, closes the sheet and shows a note; any other
                    // result stays on the sheet as the error.
                    if (e == null) { onDismiss(); c.note("Job closed") }
                }, { crewCloseJob(c, listId, j) })
            }
        },
    )
}
