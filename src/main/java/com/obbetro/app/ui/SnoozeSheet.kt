/*
 * Builds the snooze dialog around one LocalDateTime state, at. The quick picks skip that state and
 * call onPick straight away. The date and time buttons open the platform pickers, which rewrite
 * at. The Snooze button converts at with ReminderPickers.toIso. A single remembered now feeds both
 * the quick picks and the default of at, so their labels and values stay fixed while the dialog is
 * open.
 */
package com.obbetro.app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obbetro.shared.WhenParser
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * The snooze sheet titled [title]: with [picks], the quick picks of [ReminderPickers.snoozePicks] first, then
 * a date and a time of one's own, seeded from [cur] (an ISO instant) or else the next whole hour.
 * [onPick] gets the chosen time as an ISO instant ([ReminderPickers.toIso]).
 */
@Composable
fun SnoozeSheet(title: String, cur: String?, onDismiss: () -> Unit, picks: Boolean, onPick: (String) -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // Remembered so that recomposition does not move the quick picks or their relative labels.
    val now = remember { LocalDateTime.now() }
    // Without a parsable cur, this rounds down to the hour and adds one: 14:37:12 becomes
    // 15:00:00, and exactly 14:00 also becomes 15:00. The remember has no key, so a cur that
    // changes later is ignored.
    var at by remember { mutableStateOf(ReminderPickers.fromIso(cur) ?: now.withMinute(0).withSecond(0).withNano(0).plusHours(1)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("snooze-sheet"),
        title = { Text(title, color = p.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (picks) ReminderPickers.snoozePicks(now).forEach { pk ->
                    RowBtn(pk.label + " · " + ReminderPickers.snoozeWhen(pk.at, now), tag = "sz-${pk.key}", modifier = Modifier.fillMaxWidth()) { onPick(ReminderPickers.toIso(pk.at)) }
                }
                BtnRow(Modifier.fillMaxWidth()) {
                    RowBtn(ReminderPickers.fmtDay(at.toLocalDate().toString()), tag = "sz-date") {
                        // The platform picker counts months from zero, so the month goes in with
                        // minus one and comes back with plus one; the time of day is kept.
                        DatePickerDialog(ctx, { _, y, m, d -> at = LocalDate.of(y, m + 1, d).atTime(at.toLocalTime()) },
                            at.year, at.monthValue - 1, at.dayOfMonth).show()
                    }
                    RowBtn(WhenParser.fmtTime(String.format("%02d:%02d", at.hour, at.minute)), tag = "sz-time") {
                        // Only the hour and minute change, so the date and any seconds carried
                        // over from cur stay as they were.
                        TimePickerDialog(ctx, { _, h, m -> at = at.withHour(h).withMinute(m) }, at.hour, at.minute, WhenParser.h24).show()
                    }
                }
            }
        },
        confirmButton = { DlgBtn({ onPick(ReminderPickers.toIso(at)) }, Modifier.testTag("sz-save")) { Text("Snooze") } },
        dismissButton = { DlgBtn(onDismiss) { Text("Cancel") } },
    )
}
