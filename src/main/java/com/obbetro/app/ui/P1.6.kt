package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the pinned list: intro line, empty state, then one header and item list per pin group.
private fun LazyListScope.pinnedItems(items: List<Map<String, Any?>>?, palette: Palette, groups: Map<String, List<Map<String, Any?>>>, onToggle: (Map<String, Any?>) -> Unit, onOpen: (Map<String, Any?>) -> Unit, onClear: (Map<String, Any?>) -> Unit) {
    item {
        Text(
            "Pinned things sit at the top of home and of their list. Ticking a pinned task unpins it.",
            color = palette.muted, fontSize = 13.sp,
        )
    }
    // A null list means nothing has loaded yet, so the empty state shows only for a loaded, empty
    // list.
    if (items != null && items.isEmpty()) {
        item {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(40.dp)
                    .testTag("pinned-empty"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(pinIcon, null, Modifier.size(46.dp), tint = palette.accent)
                Text(
                    "Nothing pinned. Open a task, list or note and tap Pin to keep it here.",
                    color = palette.muted, textAlign = TextAlign.Center,
                )
            }
        }
    }
    // Sections follow the order of G02.PIN_GROUPS, not the map's order. Types with no entry in
    // groups get no header, and group keys missing from PIN_GROUPS are never shown.
    for (type in G02.PIN_GROUPS) {
        val group = groups[type] ?: continue
        // The "g-" prefix keeps header keys apart from item keys, which are bare ids.
        item(key = "g-$type") {
            Text(
                "${type.uppercase()} (${group.size})",
                Modifier.padding(top = 16.dp, bottom = 6.dp),
                color = palette.muted, fontSize = 11.5.sp, fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.6.sp,
            )
        }
        // Every key lives in one lazy list, so ids must be unique across all groups. A missing id
        // turns into the key "null".
        items(group, key = { it["id"].toString() }) { item ->
            val isTask = (item["type"]?.toString() ?: "task") == "task"
            // Only a Boolean true marks the item completed. Any other value draws it as open.
            val tColor = if (item["completed"] == true) Color(0xFF94A3B8)
                else palette.text
            // The row is clickable before padding is applied, so the padded area also opens the
            // item.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(palette.surface)
                    .clickable { onOpen(item) }
                    .padding(12.dp)
                    .testTag("pinned-${item["id"]}"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(Brush.linearGradient(listOf(palette.accent, palette.accent2))),
                    contentAlignment = Alignment.Center,
                ) {
                    MaterialIconForType(item["type"]?.toString() ?: "task")
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        item["title"]?.toString() ?: "", color = tColor, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = TextStyle(fontWeight = FontWeight.Bold, textDecoration =
                            if (item["completed"] == true) TextDecoration.LineThrough else null),
                    )
                    // The update time wins over the creation time and is shown as its raw value.
                    // The line reads just "Pinned · " when both are absent.
                    Text(
                        "Pinned · ${item["updatedAtMs"] ?: item["createdAtMs"] ?: ""}",
                        color = palette.muted, fontSize = 11.5.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Only tasks can be ticked, and ticking is what unpins a task.
                if (isTask) {
                    // This inner clickable takes its own taps, so pressing Done does not also open
                    // the item.
                    Box(
                        Modifier
                            .border(1.5.dp, palette.border, CircleShape)
                            .clickable(role = Role.Button) { onToggle(item) }
                            .testTag("pinned-done-${item["id"]}")
                            .padding(PaddingValues(horizontal = 10.dp, vertical = 5.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Done", fontWeight = FontWeight.ExtraBold, color = palette.text, fontSize = 12.5.sp)
                    }
                }
                Box(
                    Modifier
                        .border(1.5.dp, palette.border, CircleShape)
                        .clickable(role = Role.Button) { onClear(item) }
                        .testTag("pinned-unpin-${item["id"]}")
                        .padding(10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(pinIcon, "Unpin", Modifier.size(16.dp))
                }
            }
        }
    }
}

@Composable
fun ArchivedScreen(
    data: Map<String, Any?>?, error: String?,
    onBack: () -> Unit, onOpen: (Map<String, Any?>) -> Unit,
    onRestore: (Map<String, Any?>) -> Unit,
    kid: Boolean = false, onDelete: ((Map<String, Any?>) -> Unit)? = null,
) {
    val palette = LocalPalette.current
    val lists = objs(data?.get("lists"))
    // Edge colours that fail to parse are dropped. If none parse, the two fixed colours are used
    // instead.
    val titleColors = palette.t.edges.mapNotNull { runCatching { hex(it) }.getOrNull() }
        .ifEmpty { listOf(hex("#22E3FF"), hex("#8B5CF6")) }
    Page("Archived Lists", null, onBack) {
        ErrLine(error)
        // The spinner shows only while there is neither data nor an error. The list below is
        // composed either way.
        if (data == null && error == null) Loading()
        LazyColumn(
            Modifier.fillMaxSize().testTag("archived"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            archivedScreenList(data, lists, palette, titleColors, onOpen, onRestore, kid, onDelete, this)
        }
    }

}
