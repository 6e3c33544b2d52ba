package com.obbetro.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** A visited country on the Countries tab: flag, name, visit count and days; open shows each year. */
@Composable
internal fun CountryTile(c: TravelCore.CountryRow, open: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val p = LocalPalette.current
    AtCard(modifier.testTag("vac-country-${c.cc}"), onClick = onClick, edge = if (open) p.accent else null) {
        Text(TravelCore.flag(c.cc) + " " + c.name, color = p.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2)
        // Month-only trips count as visits but add no days, so their days carry a "+".
        val days = if (c.days > 0 || c.approx == 0) TravelCore.plural(c.days, "day") + (if (c.approx > 0) "+" else "") else ""
        Text(listOf(TravelCore.plural(c.visits, "visit"), days).filter { it.isNotEmpty() }.joinToString(" · "),
            color = p.muted, fontSize = 13.sp)
        if (open) {
            Text("Last: " + TravelCore.fmtLast(c.lastTrip), color = p.muted, fontSize = 13.sp)
            for (y in c.years) {
                Text((y.year?.toString() ?: "Undated") + " · " + TravelCore.plural(y.visits, "visit") +
                    (if (y.days > 0) " · " + TravelCore.plural(y.days, "day") else ""),
                    modifier = Modifier.testTag("vac-country-${c.cc}-${y.year}"), color = p.text, fontSize = 13.sp)
            }
        }
    }
}

/** Tapping a country tile opens it, or closes it when it is already open. */
internal class OpenCountryClick(
    private val c: TravelCore.CountryRow,
    private val openCountry: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openCountry.value = if (openCountry.value == c.cc) null else c.cc
    }
}
