/*
 * Shows a dialog for setting one crew member's hours on one day, offering four chip values, a
 * free-text field and, for a day already worked, a "Not Worked" button that sends zero. Every
 * choice leaves through onPick, except re-tapping the current chip, which calls onDismiss. The two
 * private helpers pass onDate a date string moved seven days back or forward by CrewMath.addDays.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

private fun crewWeekGridPrevLambda(onDate: (String) -> Unit, s: String) {
  onDate(CrewMath.addDays(s, -7L))
}

private fun crewWeekGridNextLambda(onDate: (String) -> Unit, s: String) {
  onDate(CrewMath.addDays(s, 7L))
}

/** Hours on one crew day — the chip shortcuts plus a quarter-hour field for anything else. */
@Composable
internal fun CrewHours(
  w: Map<String, Any?>,
  date: String,
  cur: Long,
  onDismiss: () -> Unit,
  onPick: (Long) -> Unit,
) {
  val palette = localPalette.current
  // The field is prefilled only when cur is positive and matches no chip; for example, cur 400
  // leaves it empty because that chip is already shown as selected.
  val (how, setHow) = remember { mutableStateOf(if (cur > 0L && !listOf(400L, 600L, 800L, 1000L).contains(cur)) CrewMath.hoursText(cur) else "") }
  val (err, setErr) = remember { mutableStateOf<String?>(null) }
  CrewAsk(CrewMath.dayLong(date) + " · " + w["name"], onDismiss, null, extra = {
    // Picking zero hours unmarks a worked day.
    if (cur > 0L) {
      TextButton(onClick = { onPick(0L) }, modifier = Modifier.testTag("crew-notworked")) { Text("Not Worked", color = palette.danger) }
    }
  }) {
    Text(if (cur > 0L) "Currently " + CrewMath.hrs(cur) + ". Change it to:" else "Hours worked:", color = palette.muted)
    Picks {
      // A chip equal to cur dismisses instead of sending the same value again.
      listOf(400L, 600L, 800L, 1000L).forEach { v ->
        Pick(label = CrewMath.hrs(v), selected = v == cur, testTag = "crew-hchip-$v", onClick = { if (v != cur) onPick(v) else onDismiss() })
      }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      CrewField(how, { setHow(it) }, "Other", Modifier.weight(1f), placeholder = "e.g. 7.5", keyboard = KeyboardType.Decimal, testTag = "crew-hours")
      // A parse result of null or zero shows the error instead of calling onPick, so zero can only
      // be chosen through "Not Worked".
      RowBtn("Use", onClick = {
        val v = CrewMath.parseHours(how)
        if (v == null || v == 0L) setErr("Enter hours from 0.25 to 24 (quarter hours: .25, .5, .75)") else onPick(v)
      }, tag = "crew-huse")
    }
    FormError(err)
  }
}
