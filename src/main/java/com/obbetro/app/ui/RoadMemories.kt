package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obbetro.shared.J

/** The six mood tones. */
private val TONES: List<Pair<Long, Long>> = listOf(
    0xFF0EA5E9 to 0xFF6366F1,
    0xFFF59E0B to 0xFFEC4899,
    0xFF10B981 to 0xFF0EA5E9,
    0xFF7C3AED to 0xFFF43F5E,
    0xFF14B8A6 to 0xFF0891B2,
    0xFF334155 to 0xFF0EA5E9,
)

/**
 * For id -7, -7 % 6 is -1 in Kotlin, so (-1 + 6) % 6 picks index 5.
 */
private fun tone(id: Long): Brush {
    // Index stays in range for negative ids too.
    val p = TONES[(((id % 6) + 6) % 6).toInt()]
    return Brush.linearGradient(listOf(Color((p.first)), Color((p.second))))
}

/** The Memories tab of one list. */
@Composable
fun MemoriesTab(ctx: Ctx, listId: Long) {
    val p = LocalPalette.current
    val memories by RoadStore.memories
    val trips by RoadStore.trips
    val loadedList by RoadStore.loadedList
    val error = RoadStore.error
    // The filter survives recreation through rememberSaveable, while the open sheet and the
    // selection below use plain remember and are dropped.
    val kindState = rememberSaveable { mutableStateOf("all") }
    val kind by kindState
    val openSheetState = remember { mutableStateOf(false) }
    var openSheet by openSheetState
    val selectedState = remember { mutableStateOf<RMemory?>(null) }
    var selected by selectedState

    // Restarts the load whenever ctx.tick or listId changes.
    LaunchedEffect(ctx.tick, listId) { RoadStore.loadList(ctx, listId) }

    // Sorted, narrowed by kind.
    val sorted = if (loadedList == listId) MemRules.sorted(memories) else emptyList()
    val shown = sorted.filter { MemRules.pass(it, kind) }
    val tripName = trips.associate { it.id to it.name }
    // Screens at least 700dp wide get 4 columns, narrower ones 2.
    val wide = androidx.compose.ui.platform.LocalConfiguration.current.screenWidthDp >= 700
    val cols = if (wide) 4 else 2

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("road-memories"),
        contentPadding = PaddingValues(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        memoriesTabContent(loadedList == listId, shown, cols, sorted, p, openSheetState, kindState, error, ctx, tripName, selectedState, this)
    }

    // A blank sheet: no trip, stop or existing memory, with kind "memory".
    if (openSheet) RoadMemorySheet(ctx, null, null, "memory", null, { openSheet = false })
    selected?.let {
        // Dismissing clears the selection, which closes this edit sheet.
        RoadMemorySheet(ctx, it.tripId, it.stopId, it.kind, it, { selected = null })
    }
}

// MARK: - Behavior

private fun toggleStar(ctx: Ctx, m: RMemory) {
    // Optimistic — flip locally so the corner star responds immediately.
    RoadStore.patchMemory(m.copy(star = !m.star))
    ctx.act {
        // m is the pre-flip copy, so !m.star sends the same new value that was just applied
        // locally.
        RoadApi.patchMemory(ctx, m.id, J.obj("star" to !m.star))
    }
}
