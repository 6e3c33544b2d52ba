/*
 * Builds the dialog that copies the previous day's crew entries onto day s, plus a check for
 * whether a worker row holds any work. The dialog sorts the job's day entries into those already
 * on s and those from prevDate, and ticks every copyable worker at the start. On confirm it
 * dismisses first and then passes the ticked entries to crewCopyDayEntries inside c.act.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_
import com.obbetro.shared.truthy

@Composable
internal fun CrewCopyDay(
    c: Ctx,
    listId: Long,
    j: Map<String, Any?>,
    W: Map<Long, Map<String, Any?>>,
    s: String,
    prevDate: String,
    today: String,
    onDismiss: () -> Unit,
) {
    val p = LocalPalette.current
    val days = jobjs(j["days"])
    // Workers already entered on the target day.
    val already = days.filter { it["date"] == s }.mapNotNull { long_(it["worker_id"]) }.toSet()
    // Everyone who worked on the previous day, skipping archived workers.
    val prev = days.filter {
        it["date"] == prevDate && !truthy(W[long_(it["worker_id"])]?.get("archived"))
    }
    // Those of them that can still be copied over.
    val cand = prev.filter { long_(it["worker_id"]) !in already }
    // With no keys, remember keeps this set across recompositions, so it is not rebuilt from a
    // later cand.
    var picked by remember { mutableStateOf(cand.mapNotNull { long_(it["worker_id"]) }.toSet()) }
    val title = "Copy ${CrewMath.dayLong(prevDate)}'s Crew"
    // The lambda reads picked through the state delegate at press time, so picked need not be a
    // key here.
    val onAdd: () -> Unit = remember(cand, c, onDismiss, W, s, listId, j) {
        {
            val chosen = cand.filter { long_(it["worker_id"]) in picked }
            if (chosen.isEmpty()) {
                c.note("Tick who worked")
            } else {
                onDismiss()
                c.act { crewCopyDayEntries(chosen, W, s, c, listId, j) }
            }
        }
    }
    CrewAsk(title, onDismiss, "Add to Day", onOk = onAdd) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (s == today) "Tick Only the People Who Came Today"
                else "Tick Only the People Who Came " + CrewMath.dayLong(s),
                Modifier.weight(1f),
                color = p.text,
                fontWeight = FontWeight.Bold,
            )
            if (cand.isNotEmpty()) {
                Pick(
                    if (picked.size == cand.size) "Clear All" else "Select All",
                    false,
                    "crew-cpall",
                    onClick = remember(cand) {
                        {
                            // The sizes decide the toggle: with 3 of 3 ticked it clears to empty,
                            // and with 2 of 3 it ticks all 3 again.
                            picked = if (picked.size == cand.size) emptySet()
                            else cand.mapNotNull { long_(it["worker_id"]) }.toSet()
                        }
                    },
                )
            }
        }
        Text(
            "From ${CrewMath.dayLong(prevDate)}. Each keeps that day's Full or ½.",
            color = p.muted,
            fontSize = 12.sp,
        )
        for (d in prev) {
            val wid = long_(d["worker_id"]) ?: 0L
            val on = wid in already
            val name = W[wid]?.get("name")?.toString() ?: ""
            // A worker already on day s always shows unticked, whatever picked holds.
            val ticked = !on && wid in picked
            val sub = if (on) {
                "Already on This Day"
            } else {
                // Hours win when hours_x100 is set. Otherwise units of 2 reads Full Day, and any
                // other value, including none, reads Half Day.
                long_(d["hours_x100"])?.let { CrewMath.hrs(it) }
                    ?: if (long_(d["units"]) == 2L) "Full Day" else "Half Day"
            }
            CrewCheck(
                name,
                ticked,
                sub,
                "crew-copyw",
                !on,
                remember(wid) {
                    { picked = if (wid in picked) picked - wid else picked + wid }
                },
            )
        }
        Text(
            if (cand.isNotEmpty()) "${picked.size} of ${cand.size} Ticked"
            else "Everyone is Already on This Day.",
            color = p.muted,
            fontSize = 12.sp,
        )
    }
}

/**
 * Missing fields count as zero. A row with no days and bonus 150 returns true, and one with every
 * listed field null or 0 returns false.
 */
internal fun crewHasWork(row: Map<String, Any?>): Boolean {
    if (jobjs(row["days"]).isNotEmpty()) return true
    return listOf("units", "hours_x100", "earned", "bonus", "deduction", "advance")
        .any { (long_(row[it]) ?: 0L) != 0L }
}
