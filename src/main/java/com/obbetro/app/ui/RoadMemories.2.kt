package com.obbetro.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Content of the memories LazyColumn: header, filter chips, load/error/empty states and the grid rows.
private fun LazyListScope.memoriesTabItems(
    loaded: Boolean,
    shown: List<RMemory>,
    columns: Int,
    all: List<RMemory>,
    palette: Palette,
    showAdd: MutableState<Boolean>,
    filter: MutableState<String>,
    error: MutableState<String?>,
    ctx: Ctx,
    media: Map<*, *>,
    openMemory: MutableState<RMemory?>,
) {
    item(key = "top") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                val title = if (loaded) {
                    // Locale.ROOT keeps the capitalisation the same whatever the device locale.
                    MemRules.count(all.size).replaceFirstChar { it.uppercase(Locale.ROOT) }
                } else {
                    "Memories"
                }
                Text(
                    title,
                    Modifier.testTag("road-mem-count"),
                    color = palette.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text("Trips, shows and days out", color = palette.muted, fontSize = 13.sp)
            }
            RowBtn("+ Add Memory", BtnKind.Primary, "road-mem-add") { showAdd.value = true }
        }
    }
    item(key = "chips") {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for ((key, label) in MemRules.FILTERS) {
                MemChip(
                    label,
                    filter.value == key,
                    if (key == "star") Icons.Outlined.StarOutline else null,
                    "road-mem-f-$key",
                ) { filter.value = key }
            }
        }
    }
    // The spinner and the error line are exclusive. Both depend on not being loaded, and the error
    // line wins once an error is set.
    if (!loaded && error.value == null) {
        item(key = "load") {
            CircularProgressIndicator()
        }
    }
    if (!loaded && error.value != null) {
        item(key = "err") {
            ErrLine(error.value)
        }
    }
    // The empty state waits for loading so it never flashes before data arrives.
    if (loaded && shown.isEmpty()) {
        item(key = "empty") {
            MemEmpty(palette, filter.value)
        }
    }
    // chunked throws if columns is not positive. For example, 7 memories in 3 columns give rows of
    // 3, 3 and 1, and only the last row can be short.
    val rows = shown.chunked(columns)
    // Every chunk is non-empty, so first() cannot fail. A row's key is its first memory's id,
    // which stays unique as long as memory ids are unique.
    items(rows, key = { r -> "r" + r.first().id }) { row ->
        MemGridRow(row, columns, ctx, media, shown, openMemory)
    }
}
