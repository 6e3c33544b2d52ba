package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

@Composable
private fun YearView(
    v: Int,
    lo: Int,
    hi: Int,
    thisYear: Int,
    ok: (Int) -> Boolean,
    shape: Shape,
    bg: Color,
    onPick: (Int) -> Unit,
) {
    val p = LocalPalette.current
    val many = DatePickRules.manyYears(lo, hi)
    // Years in range; with many years, a negative cell -decade heads each decade.
    val cells = remember(lo, hi) {
        buildList {
            for (y in lo..hi) {
                // Header cells are stored as negative decades so they never equal a year; e.g. lo
                // = 1987 gives -1980, 1987, 1988, 1989, -1990, 1990, and so on.
                if (many && (y == lo || y % 10 == 0)) add(-(y / 10 * 10))
                add(y)
            }
        }
    }
    val grid = rememberLazyGridState()
    var typed by remember { mutableStateOf("") }
    var guess by remember { mutableStateOf<Int?>(null) }
    var dec by remember { mutableIntStateOf(v / 10 * 10) }

    // Scrolls the grid so that year n sits near the middle of the view, five years to a row.
    suspend fun center(n: Int) {
        // A year outside lo..hi has no cell, so nothing scrolls.
        val idx = cells.indexOf(n)
        if (idx < 0) return
        val info = grid.layoutInfo
        val h = info.viewportEndOffset - info.viewportStartOffset
        // Uses the target cell's height if it is laid out, else the first visible item's, else 0.
        val cell = info.visibleItemsInfo.firstOrNull { it.index == idx }?.size?.height
            ?: info.visibleItemsInfo.firstOrNull()?.size?.height ?: 0
        // e.g. a 600 px viewport with 60 px cells gives (600 - 60) / 2 / 60 = 4 rows, so the
        // scroll starts 20 cells earlier. With no measured height this is 0 and n lands in the top
        // row.
        val rowsAbove = if (h > 0 && cell > 0) (h - cell) / 2 / cell else 0
        grid.scrollToItem((idx - rowsAbove * 5).coerceAtLeast(0))
    }

    LaunchedEffect(Unit) { center(v) }
    var jump by remember { mutableStateOf<Int?>(null) }
    // Scroll to the year the search or a decade chip points at.
    LaunchedEffect(jump) { jump?.let { center(it) } }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .clip(if (Design.loop.value) RoundedCornerShape(16.dp) else chamfer6)
                .background(bg)
                .border(1.5.dp, p.accentFill, if (Design.loop.value) RoundedCornerShape(16.dp) else chamfer6)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Search, null, tint = p.muted, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Box(Modifier.weight(1f)) {
                if (typed.isEmpty()) Text("Type a year, like 86", color = p.muted, fontSize = 15.sp)
                BasicTextField(
                    value = typed,
                    onValueChange = { s ->
                        typed = s.filter { it.isDigit() }.take(4)
                        // Two digits are enough: take the year in range ending in them, closest to v.
                        val found = if (typed.isEmpty()) null
                        else (lo..hi).filter { it.toString().endsWith(typed) }.minByOrNull { abs(it - v) }
                        guess = found
                        if (found != null) {
                            jump = found
                            dec = found / 10 * 10
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("dp-yq")
                        .semantics { contentDescription = "Type a year. Two digits are enough" },
                    textStyle = TextStyle(color = p.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { guess?.let { if (ok(it)) onPick(it) } }),
                    singleLine = true,
                    cursorBrush = SolidColor(p.accentFill),
                )
            }
        }

        if (many) {
            val decs = DatePickRules.decades(lo, hi)
            val chips = rememberLazyListState()
            LaunchedEffect(Unit) {
                // Runs once, leaving one chip before the current decade showing. If dec is not
                // among decs, indexOf gives -1 and this falls back to the first chip. Later
                // changes to dec do not move the chip row.
                chips.scrollToItem((decs.indexOf(dec) - 1).coerceAtLeast(0))
            }
            LazyRow(Modifier.fillMaxWidth().padding(vertical = 8.dp), state = chips,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(decs.size) { i ->
                    val from = decs[i]
                    val on = dec == from
                    Text(
                        "${from}s",
                        color = if (on) bg else p.text,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.then(if (Design.loop.value) Modifier.clip(CircleShape) else Modifier.clip(chamfer6))
                            .semantics { contentDescription = "The ${from}s" }
                            .background(if (on) p.accentFill else bg)
                            .then(if (Design.loop.value) Modifier.border(1.5.dp, if (on) p.accentFill else p.muted, CircleShape) else Modifier.border(1.5.dp, if (on) p.accentFill else p.muted, chamfer6))
                            .clickable {
                                dec = from
                                // The first decade can start before lo (the 1980s chip when lo =
                                // 1987), and that year has no cell, so the jump is clamped into
                                // range.
                                jump = from.coerceIn(lo, hi)
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        } else {
            Spacer(Modifier.height(8.dp))
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            state = grid,
            modifier = Modifier.fillMaxWidth().weight(1f).testTag("dp-years"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each header spans the whole line, so every decade starts a fresh row and its ten
            // years fill exactly two rows of five.
            items(cells.size, span = { i -> if (cells[i] < 0) GridItemSpan(maxLineSpan) else GridItemSpan(1) }) { i ->
                val n = cells[i]
                if (n < 0) {
                    Text(
                        "the ${-n}s",
                        color = p.muted, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp,
                        modifier = Modifier.padding(vertical = 8.dp, horizontal = 4.dp),
                    )
                } else {
                    val on = n == v
                    // A year that ok rejects is struck through. Tapping it only highlights it as
                    // the guess and never calls onPick.
                    val blocked = !ok(n)
                    val future = n > thisYear
                    val hit = n == guess
                    val line = when {
                        on -> bg
                        // Future years are muted like blocked ones but stay pickable when ok
                        // accepts them.
                        blocked || future -> p.muted
                        else -> p.text
                    }
                    Column(
                        modifier = Modifier
                            .clip(shape)
                            .background(
                                when {
                                    on -> p.accentFill
                                    hit -> p.accentFill.copy(alpha = 0.15f)
                                    else -> bg
                                }
                            )
                            .border(1.5.dp, if (on || hit) p.accentFill else p.muted.copy(alpha = 0.3f), shape)
                            .clickable { if (blocked) guess = n else onPick(n) }
                            .padding(vertical = 12.dp).semantics {
                                contentDescription = when {
                                    // The current year is checked before the future case, so it
                                    // always reads as "this year".
                                    n == thisYear -> "$n, this year"
                                    future -> "$n, in the future"
                                    else -> "$n"
                                }
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            n.toString(),
                            color = line, fontSize = 15.sp,
                            fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            textDecoration = if (blocked) TextDecoration.LineThrough else TextDecoration.None,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        if (n == thisYear) Text("now", color = if (on) bg else p.muted,
                            fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 0.8.sp,
                            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}
