package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import com.obbetro.shared.s

/** Binder tree row. Long-press (when [canEdit]) opens that row's menu. */
class BinderItemContent(
    private val items: List<TreeRow>,
    private val palette: Palette,
    private val canEdit: Boolean,
    private val openState: MutableState<Set<Long>>,
    private val prefs: SharedPreferences,
    private val openKey: String,
    private val folderState: MutableState<Long?>,
    private val menuState: MutableState<TreeRow?>,
    private val pageState: MutableState<TreeRow?>,
    private val editingState: MutableState<Boolean>,
    private val shownState: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Placeholder row for a folder with no children: indented text only, with no click, menu
        // or test tag, so it returns early.
        if (row.emptyIn != null) {
            Text(
                "Empty folder", color = palette.muted, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth()
                    .padding(start = (34 + row.depth * 20).dp, top = 12.dp, bottom = 12.dp),
            )
            return
        }
        val isFolder = row.folder != null
        val nodeId = row.id
        // Only a folder row can show as selected; page rows are never highlighted.
        val selected = isFolder && nodeId == folderState.value
        val fBgColor = if (selected) palette.line else Color.Transparent
        val rowMod = Modifier
            .fillMaxWidth().heightIn(min = 48.dp)
            .clip(Chamfer6).background(fBgColor)
            .combinedClickable(
                onLongClickLabel = "Menu",
                onLongClick = if (canEdit) remember(row) { { menuState.value = row } } else null,
                onClick = remember(row, nodeId, selected, openState, prefs, openKey) {
                    {
                        if (isFolder) {
                            openBinderFolder(folderState, nodeId, openState, prefs, openKey)
                        } else {
                            var titleTapped = false
                            val fields = objs(row.page!!["fields"])
                            for (f in fields) if (s(f["type"]) == "title") titleTapped = true
                            // If any field has type "title", shownState is set to Int.MAX_VALUE;
                            // otherwise it keeps its current value.
                            if (titleTapped) shownState.value = Int.MAX_VALUE
                            pageState.value = row
                            editingState.value = false
                        }
                    }
                },
            )
        // Indent is 8 + depth × 20dp, so depth 2 starts at 48dp. With canEdit the other sides get
        // no padding and the trailing IconButton sits at the edge; without it they get 10dp.
        Row(
            rowMod
                .then(
                    if (canEdit) Modifier.padding(start = (8 + row.depth * 20).dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
                    else Modifier.padding(start = (8 + row.depth * 20).dp, 10.dp, 10.dp, 10.dp)
                )
                .testTag(if (isFolder) "bd-folder" else "bd-page"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (isFolder) {
                Box(
                    modifier = Modifier.size(22.dp).then(
                        if (row.hasKids) Modifier.clickable(
                            onClickLabel = if (row.open) "Close" else "Open",
                            onClick = remember(nodeId, openState, prefs, openKey) {
                                {
                                    // Toggle: add returns false when the id is already open, so
                                    // that id is removed instead. A new set is assigned rather
                                    // than the old one mutated, so the state sees a changed value.
                                    val set = openState.value.toMutableSet()
                                    if (!set.add(nodeId)) set.remove(nodeId)
                                    openState.value = set
                                    // Open ids are saved as one sorted, comma-joined string, so
                                    // {12, 3} is stored as "3,12".
                                    prefs.edit { putString(openKey, set.sorted().joinToString(",")) }
                                }
                            },
                        ) else Modifier
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The toggle box keeps its 22dp even without children, so folder icons stay
                    // aligned; only rows with children show an arrow or take clicks.
                    if (row.hasKids) Text(if (row.open) "▼" else "▶", color = palette.muted, fontSize = 12.sp)
                }
                Spacer(Modifier.width(4.dp))
                // A missing or unparseable folder color falls back to "#3B82F6".
                Icon(
                    Icons.Filled.Folder, contentDescription = null, modifier = Modifier.size(24.dp),
                    tint = s(row.folder!!["color"])?.let { runCatching { hex(it) }.getOrNull() } ?: hex("#3B82F6"),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    row.folder!!["name"].toString(), modifier = Modifier.weight(1f),
                    color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    row.count.toString(), color = palette.muted, fontSize = 14.sp,
                    modifier = Modifier.semantics { contentDescription = "${row.count}" },
                )
            } else {
                // 26dp equals the folder's 22dp toggle box plus its 4dp spacer, so page icons line
                // up with folder icons at the same depth.
                Spacer(Modifier.width(26.dp))
                Icon(
                    Icons.Outlined.Description, contentDescription = null, modifier = Modifier.size(22.dp),
                    tint = palette.muted,
                )
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(row.page!!["title"].toString(), color = palette.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val sum = BinderCore.summary(objs(row.page!!["fields"]), s(row.page!!["notes"]))
                    if (sum.isNotEmpty()) Text(sum, color = palette.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Same action as the long-press, offered as a visible button for editors.
            if (canEdit) {
                IconButton(
                    onClick = remember(row) { { menuState.value = row } },
                    modifier = Modifier.testTag(if (isFolder) "bd-fmenu" else "bd-pmenu"),
                ) { BinderMenuIcon(row, palette) }
            }
        }
    }
}
