/*
 * Draws one row of a memory grid inside a lazy list. The index picks an already grouped row from
 * items, and each memory in it becomes an equally weighted Polaroid card. Spacers pad the row out
 * to cols cells. Tapping a card writes it into the shared editing state, and the star action goes
 * to toggleStar.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MemoryRowItem(
    private val items: List<List<RMemory>>,
    private val cols: Int,
    private val c: Ctx,
    private val tripName: Map<Long, String>,
    private val shown: List<RMemory>,
    private val editing: MutableState<RMemory?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be inside items, or the lookup throws.
        val row = items[i]
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // idx is the memory's position in shown, found by an equality scan on each draw, or -1
            // when it is absent.
            row.forEach { m ->
                Polaroid(
                    ctx = c, m = m, tripName = tripName[m.tripId], idx = shown.indexOf(m),
                    modifier = Modifier.weight(1f), onStar = { toggleStar(c, m) },
                    onClick = { editing.value = m }
                )
            }
            // Fill a short row with empty cells so every column keeps the same width
            repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
