/*
 * Renders the two kinds of rows in the binder's lazy lists: BinderHitContent draws one search hit
 * and BinderItemContent draws one tree row, which is a folder, a page or an empty-folder
 * placeholder. A lazy list calls each instance with an item scope and an index, and the instance
 * looks up its row in the list it was built with. The rows hold no state of their own. Taps write
 * into the MutableState holders passed in (query, open folders, selected folder, page, menu,
 * editing flag), and toggling a folder also saves the open set to SharedPreferences under openKey.
 */
package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.idEq
import com.obbetro.shared.s
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.IconButton
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.core.content.edit

/**
 * Holds all the state that BinderHitAction needs, so each result row can open its hit on tap.
 */
internal class BinderHitContent(
    private val items: List<BinderCore.Hit>,
    private val searchingDelegate: MutableState<Boolean>,
    private val sqDelegate: MutableState<String>,
    private val openDelegate: MutableState<Set<Long>>,
    private val prefs: SharedPreferences,
    private val openKey: String,
    private val pages: List<Map<String, Any?>>,
    private val folderDelegate: MutableState<Long?>,
    private val pageDelegate: MutableState<Long?>,
    private val editingDelegate: MutableState<Boolean>,
    private val shownDelegate: MutableState<Set<String>>,
    private val folders: List<Map<String, Any?>>,
    private val palette: Palette,
    private val hiBg: Color,
    private val hiFg: Color,
) {
    // One search result row: folder or page icon, highlighted name, breadcrumb path and matched snippet.
    @Composable
    operator fun invoke(sco: LazyItemScope, i: Int) {
        // i must be a valid index into items, because an index out of range throws
        // IndexOutOfBoundsException.
        val hit = items[i]
        // The click handler is rebuilt only when one of these keys changes; otherwise the same
        // BinderHitAction is reused across recompositions.
        val onClick = remember(searchingDelegate, sqDelegate, hit, openDelegate, prefs, openKey, pages) {
            BinderHitAction(
                hit, searchingDelegate, sqDelegate, folderDelegate, pageDelegate,
                editingDelegate, openDelegate, prefs, openKey, pages, shownDelegate,
            )
        }
        // Clipping before clickable keeps the touch ripple inside the Chamfer6 shape. Because
        // padding comes after clickable, the padded area also takes taps.
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 52.dp)
                .clip(Chamfer6)
                .clickable(onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 8.dp)
                .testTag("bd-result"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (hit.folder) {
                // Folder colour from its entry, falling back to the default blue when missing or unparsable.
                val tint = s(folders.firstOrNull { idEq(it["id"], hit.id) }?.get("color"))
                    ?.let { runCatching { hex(it) }.getOrNull() }
                    ?: hex("#3B82F6")
                Icon(Icons.Filled.Folder, null, Modifier.size(24.dp), tint = tint)
            } else {
                Icon(Icons.Outlined.Description, null, Modifier.size(22.dp), tint = palette.muted)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // The name is highlighted against sqDelegate.value. Reading that state here makes
                // the row recompose whenever the query changes.
                Text(
                    BinderCore.marked(hit.name, sqDelegate.value, hiBg, hiFg),
                    color = palette.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Breadcrumb segments are joined with a single angle quote, so ["Work", "Notes"]
                // shows as "Work › Notes".
                if (hit.path.isNotEmpty()) {
                    Text(
                        hit.path.joinToString(" \u203a "),
                        Modifier.testTag("bd-scrumb"),
                        color = palette.muted,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // The matched snippet appears only when the hit carries one, and it can wrap to
                // two lines.
                hit.hit?.let {
                    Text(
                        BinderCore.marked(it, sqDelegate.value, hiBg, hiFg),
                        color = palette.muted,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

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
        // A row with emptyIn set is a placeholder for an empty folder and returns early with no
        // click handling. Its indent of 34 + depth * 20 lines up with a page icon at the same
        // depth (8 + 26), so depth 1 starts at 54dp.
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
        // Only a folder whose id equals folderState.value is highlighted with palette.line. Pages
        // never get this background.
        val selected = isFolder && nodeId == folderState.value
        val fBgColor = if (selected) palette.line else Color.Transparent
        // The long-press action is null when canEdit is false, so the row then has no long-click
        // behaviour.
        val rowMod = Modifier
            .fillMaxWidth().heightIn(min = 48.dp)
            .clip(Chamfer6).background(fBgColor)
            .combinedClickable(
                onLongClickLabel = "Menu",
                onLongClick = if (canEdit) remember(row) { { menuState.value = row } } else null,
                onClick = remember(row, nodeId, selected, openState, prefs, openKey) {
                    {
                        // A row tap on a folder selects it through openBinderFolder. The chevron
                        // box below handles open and close separately.
                        if (isFolder) {
                            openBinderFolder(folderState, nodeId, openState, prefs, openKey)
                        } else {
                            var titleTapped = false
                            // A non-folder row must carry page, or the !! throws.
                            val fields = bObjs(row.page!!["fields"])
                            for (f in fields) if (s(f["type"]) == "title") titleTapped = true
                            // Any field of type "title", not just the first, sets shownState to
                            // Int.MAX_VALUE. With no such field, shownState keeps its value.
                            if (titleTapped) shownState.value = Int.MAX_VALUE
                            // The page is then opened in read mode by clearing editingState.
                            pageState.value = row
                            editingState.value = false
                        }
                    }
                },
            )
        // Indent grows 20dp per level, so depth 3 starts at 68dp. In edit mode only the start
        // padding is set and the height comes from heightIn; otherwise top, end and bottom get
        // 10dp.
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
                // The 22dp box is always laid out so that folder icons align, but it is clickable
                // only when the folder has children.
                Box(
                    modifier = Modifier.size(22.dp).then(
                        if (row.hasKids) Modifier.clickable(
                            onClickLabel = if (row.open) "Close" else "Open",
                            onClick = remember(nodeId, openState, prefs, openKey) {
                                {
                                    // A fresh set is built instead of mutating the current one. If
                                    // add returns false, the id was already present and is
                                    // removed, so the tap toggles it. A null nodeId leaves the set
                                    // unchanged, but it is still reassigned and saved.
                                    val set = openState.value.toMutableSet()
                                    if (nodeId != null && !set.add(nodeId)) set.remove(nodeId)
                                    openState.value = set
                                    // Ids are stored sorted and comma-separated, so {12, 3} is
                                    // saved as "3,12". The core-ktx edit block applies the change
                                    // without committing synchronously.
                                    prefs.edit { putString(openKey, set.sorted().joinToString(",")) }
                                }
                            },
                        ) else Modifier
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    // A down arrow marks an open folder and a right arrow a closed one. Childless
                    // folders show nothing.
                    if (row.hasKids) Text(if (row.open) "▼" else "▶", color = palette.muted, fontSize = 12.sp)
                }
                Spacer(Modifier.width(4.dp))
                // A colour that is missing or fails to parse falls back to the default blue, the
                // same rule the search rows use.
                Icon(
                    Icons.Filled.Folder, contentDescription = null, modifier = Modifier.size(24.dp),
                    tint = s(row.folder!!["color"])?.let { runCatching { hex(it) }.getOrNull() } ?: hex("#3B82F6"),
                )
                Spacer(Modifier.width(10.dp))
                // A missing name prints as "null", because toString is called on the nullable
                // value.
                Text(
                    row.folder!!["name"].toString(), modifier = Modifier.weight(1f),
                    color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The semantics give the count as the content description.
                Text(
                    row.count.toString(), color = palette.muted, fontSize = 14.sp,
                    modifier = Modifier.semantics { contentDescription = "${row.count}" },
                )
            } else {
                // 26dp equals the 22dp chevron box plus the 4dp spacer, which puts the page icon
                // in the same column as folder icons.
                Spacer(Modifier.width(26.dp))
                Icon(
                    Icons.Outlined.Description, contentDescription = null, modifier = Modifier.size(22.dp),
                    tint = palette.muted,
                )
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(row.page!!["title"].toString(), color = palette.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The summary line comes from BinderCore.summary over the fields and notes,
                    // and it is hidden when the result is empty.
                    val sum = BinderCore.summary(bObjs(row.page!!["fields"]), s(row.page!!["notes"]))
                    if (sum.isNotEmpty()) Text(sum, color = palette.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The menu button writes the same menuState as a long press, and it appears only when
            // canEdit is true.
            if (canEdit) {
                IconButton(
                    onClick = remember(row) { { menuState.value = row } },
                    modifier = Modifier.testTag(if (isFolder) "bd-fmenu" else "bd-pmenu"),
                ) { BinderMoreIcon(row, palette)() }
            }
        }
    }
}
