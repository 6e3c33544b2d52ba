/*
 * Builds one worker's row for a crew roster day and holds small helpers that turn a day step or an
 * add or copy request into a callback. The row reads name, pay mode and rate from the worker map,
 * and hours or units from the entry map. Edits leave through three paths: onEdit opens an hours
 * dialog, crewSetDay writes a unit choice, and onConfirm shows a prompt whose suspend action
 * removes the worker. The day helpers pass a shifted day string to onChange, while the add and
 * copy helpers wrap days in a CrewDlg for onOpen.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_

/**
 * Steps back one day through CrewMath.addDays with -1 and passes the new day to onChange.
 */
private fun crewRosterPrevDay(onChange: (String) -> Unit, day: String): Unit = onChange(
    CrewMath.addDays(day, -1)
)

/**
 * Same as the previous-day helper but with +1, moving forward a day.
 */
private fun crewRosterNextDay(onChange: (String) -> Unit, day: String): Unit = onChange(
    CrewMath.addDays(day, 1)
)

// One worker's line on a roster day: rate and status, hours or day units, and the remove button.
@Composable
internal fun ColumnScope.crewRosterCardContent(
    worker: Map<String, Any?>,
    entry: Map<String, Any?>,
    editable: Boolean,
    onEdit: (CrewDlg) -> Unit,
    day: String,
    onConfirm: (String, String, String, Boolean, suspend () -> Unit) -> Unit,
    ctx: Ctx,
    planId: Long,
    dayMap: Map<String, Any?>?,
    palette: Palette,
    cur: String,
    paid: Boolean,
    pending: Set<String>,
    key: String
) {
    Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(worker["name"].toString(), color = palette.text, fontWeight = FontWeight.Bold)
            // Both suffixes can show at once, for example "rate · Paid · Waiting to sync" when
            // paid is true and key is in pending.
            Text(crewRateText(crewRateFor(worker, day), worker, cur) + (if (paid) " \u00b7 Paid" else "") + (if (key in pending) " \u00b7 Waiting to sync" else ""), color = palette.muted, fontSize = 12.sp)
        }
        // Only pay_by equal to "hour" gets the hours pick; any other value, or none, gets the unit
        // choices.
        if (worker["pay_by"] == "hour") {
            // A missing hours_x100 shows as 0, and the remember keys rebuild the click lambda when
            // editable, worker, day or entry change, so it reads the current entry.
            Pick(CrewMath.hrs(long_(entry["hours_x100"]) ?: 0L), false, "crew-rhours", onClick = remember(editable, onEdit, worker, day, entry) { {
                if (editable) onEdit(CrewDlg.Hours(worker, day, long_(entry["hours_x100"]) ?: 0L))
            } })
        } else {
            // Unit 2 is a full day and 1 a half day.
            listOf(2L to "Full", 1L to "\u00bd").forEach { (unit, label) ->
                androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
                // A missing units value becomes -1, which matches neither choice, so nothing shows
                // as selected.
                Pick(label, (long_(entry["units"]) ?: -1L).let { it == unit }, "crew-runits-$unit", onClick = remember(editable, entry, unit, ctx, planId, dayMap, worker, day) { {
                    // Tapping the unit already set does nothing, and otherwise crewSetDay stores
                    // the new unit for this day.
                    if (editable && (long_(entry["units"]) ?: -1L) != unit) crewSetDay(ctx, planId, dayMap, worker, day, unit, null)
                } })
            }
        }
        if (editable) {
            // Removal waits for the prompt: onConfirm gets title, message, button label, true and
            // a suspend action that sets this day's unit to 0.
            IconButton(onClick = remember(onConfirm, worker, day, ctx, planId, dayMap) { { onConfirm("Remove " + worker["name"] + "?", "" + worker["name"] + " comes off ${CrewMath.dayLong(day)}. Other days stay as they are.", "Remove", true) { crewSetDay(ctx, planId, dayMap, worker, day, 0L, null) } } }
, modifier = Modifier.testTag("crew-rdel")) {
                Icon(Icons.Filled.Close, contentDescription = "Remove " + worker["name"] + " from " + CrewMath.dayLong(day), tint = palette.muted)
            }
        }
    }
}

/**
 * Wraps the day in CrewDlg.AddDay and hands it to onOpen.
 */
private fun crewRosterAddDay(onOpen: (CrewDlg) -> Unit, day: String): Unit = onOpen(CrewDlg.AddDay(day))

/**
 * Passes both the source day and the target day in a CrewDlg.CopyDay.
 */
private fun crewRosterCopyDay(onOpen: (CrewDlg) -> Unit, day: String, target: String): Unit = onOpen(CrewDlg.CopyDay(day, target))
