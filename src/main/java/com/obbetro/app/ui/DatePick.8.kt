package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

// ─── YEAR VIEW ──────────────────────────────────────────────────────────
// Typed year entry and the decade pills.

private fun getYearText(state: MutableState<String>): String = state.value

private fun getParsedYear(state: MutableState<Int?>): Int? = state.value

private fun getSelectedYear(state: MutableIntState): Int = state.intValue

private fun getPageYear(state: MutableState<Int?>): Int? = state.value

// Scrolls the grid so the given year sits a few items below the top.
private suspend fun center(years: List<Int>, state: LazyGridState, year: Int) {
    // A year missing from the list gives -1 and scrolls to the top. Otherwise the year lands seven
    // items below the top, clamped at 0. Index 20 scrolls to 13, and index 3 scrolls to 0.
    state.scrollToItem((years.indexOf(year).coerceAtLeast(0) - 7).coerceAtLeast(0))
}

private fun yearViewOnValueChange(
    t: String,
    currentYear: Int,
    minYear: Int,
    maxYear: Int,
    yearText: MutableState<String>,
    parsedYear: MutableState<Int?>,
    pageYear: MutableState<Int?>,
    selectedYear: MutableIntState,
) {
    // Non-digits are dropped before the cap, so "19a85x" becomes "1985".
    val digits = t.filter { it.isDigit() }.take(4)   // 4-digit year
    setYearText(yearText, digits)
    // This parses the stored, filtered text rather than the raw input. A null result leaves the
    // page and decade untouched.
    setParsedYear(parsedYear, DatePickRules.typedYear(getYearText(yearText), currentYear, minYear, maxYear))
    getParsedYear(parsedYear)?.let { n ->
        setPageYear(pageYear, n)          // page to it
        // Floors to the decade start: 1987 selects 1980.
        setSelectedYear(selectedYear, (n / 10) * 10)         // keep the decade grid in sync
    }
}

private fun KeyboardActionScope.yearViewOnDone(
    parsedYear: MutableState<Int?>,
    isValid: (Int) -> Boolean,
    onDone: (Int) -> Unit,
) {
    // Done does nothing when no year parsed or isValid rejects it.
    getParsedYear(parsedYear)?.takeIf { isValid(it) }?.let(onDone)   // Done commits
}

// One decade pill. Tapping it selects that decade and pages into it.
@Composable
private fun LazyItemScope.yearViewItem(
    index: Int,
    decades: List<Int>,
    palette: Palette,
    unselectedFill: Color,
    minYear: Int,
    maxYear: Int,
    selectedYear: MutableIntState,
    pageYear: MutableState<Int?>,
) {
    val y = decades[index]
    // selectedYear holds a decade start, so it compares directly with the pill value.
    val selected = y == getSelectedYear(selectedYear)
    Box(
        Modifier
            .heightIn(min = 44.dp)
            .clip(LoopShapes.pill)
            .background(if (selected) palette.accentFill.copy(alpha = 0.16f) else unselectedFill)
            .border(1.dp, if (selected) palette.accentFill else palette.line, LoopShapes.pill)
            .clickable {
                setSelectedYear(selectedYear, y)   // the tapped decade becomes the selection
                // Pages to the decade's third year, clamped to the range. 1990 gives 1992, or 1991
                // when maxYear is 1991. minYear is applied last, so it wins over maxYear.
                setPageYear(pageYear, min(maxYear, y + 2).coerceAtLeast(minYear))
            }
            .padding(horizontal = 14.dp)
            .testTag("dp-dec-${y}")
            .semantics { contentDescription = "Jump to the ${y}s"; this.selected = selected },
        contentAlignment = Alignment.Center,
    ) {
        Text("${y}s", color = if (selected) palette.accent else palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
