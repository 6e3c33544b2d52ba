package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
private fun LazyGridItemScope.yearViewItem(
    years: List<Int>,
    selectedYear: Int,
    isEnabled: (Int) -> Boolean,
    todayYear: Int,
    cellShape: Shape,
    pal: Palette,
    cellBg: Color,
    onYearPick: (Int) -> Unit,
    pendingYear: MutableState<Int?>,
    idx: Int,
) {
    val item = years[idx]
    if (item < 0) {
        // Negative entries are decade headers.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A header entry stores the negated decade, so -1990 is shown as "1990s". Its text is
            // removed from the accessibility tree.
            Text(
                "${-item}s",
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
                color = pal.muted,
                modifier = Modifier.clearAndSetSemantics {},
            )
            Spacer(Modifier.width(8.dp))
            // Takes the row width left after the label and spacer, drawing a 1dp rule up to the
            // end.
            Box(
                Modifier
                    .weight(1f)
                    .height(1.dp)
                    .background(pal.line)
            )
        }
    } else {
        // Real year cell.
        val year = item
        val yrSelected = year == selectedYear
        val yrToday = year == todayYear
        val yrEnabled = isEnabled(year)
        // pendingYear holds one value, so at most one cell shows the pending ring.
        val isPressedPending = readPendingYear(pendingYear) == year
        val yrBg = when {
            yrSelected -> pal.accentFill
            else -> cellBg
        }
        // Today ring is 1.5dp when not selected; the pending year gets the wider 2dp ring.
        val yrShape = cellShape
        val yrBorder = when {
            // The branch order sets precedence: a selected year gets no ring because its fill
            // marks it, then pending, then today.
            yrSelected -> Modifier
            isPressedPending -> Modifier.border(2.dp, pal.accentFill, yrShape)
            yrToday -> Modifier.border(1.5.dp, pal.accentFill, yrShape)
            else -> Modifier
        }
        // Keyed on both the callback and the year, so the same lambda instance is reused across
        // recompositions until either changes.
        val yrPick = remember(onYearPick, year) { { onYearPick(year) } }
        // Clip comes before background and clickable so the fill and the press ripple follow the
        // cell shape. The border is applied after the background so it draws on top of it.
        val yrClickable = Modifier
            .height(52.dp)
            .clip(yrShape)
            .background(yrBg)
            .then(yrBorder)
            .clickable(enabled = yrEnabled, onClick = yrPick)
            .testTag("dp-y-" + year)
            .semantics {
                contentDescription = year.toString()
                selected = yrSelected
                role = Role.Button
                // This mirrors the clickable's enabled flag, so a cell that ignores taps is also
                // reported as disabled.
                if (!yrEnabled) disabled()
            }
        Box(yrClickable, contentAlignment = Alignment.Center) {
            Text(
                year.toString(),
                fontSize = 16.sp,
                fontWeight = if (yrSelected) FontWeight.ExtraBold else FontWeight.SemiBold,
                color = when {
                    // Selected text sits on the accent fill, so it uses the matching foreground.
                    // Disabled years drop to 30% alpha.
                    yrSelected -> pal.onAccentFill
                    yrToday -> pal.accent
                    else -> pal.text.copy(alpha = if (yrEnabled) 1f else 0.3f)
                },
                maxLines = 1,
            )
        }
    }
}

private fun setSheetDateFirst(s: MutableState<LocalDate>, v: LocalDate) { s.value = v }
private fun setSheetDateSecond(s: MutableState<LocalDate>, v: LocalDate) { s.value = v }
private fun setSheetRules(s: MutableState<DatePickRules.St>, v: DatePickRules.St) { s.value = v }
private fun setSheetText(s: MutableState<String>, v: String) { s.value = v }
private fun setYearText(s: MutableState<String>, v: String) { s.value = v }
private fun setYearPick(s: MutableState<Int?>, v: Int?) { s.value = v }
private fun setYearIndex(s: MutableIntState, v: Int) { s.intValue = v }
private fun setYearPending(s: MutableState<Int?>, v: Int?) { s.value = v }
private fun todayOrbitProgress(
    d: androidx.compose.runtime.State<Float>
): Float = d.value
