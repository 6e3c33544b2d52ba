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

/**
 * Holds all the state that BinderOpenHit needs, so each result row can open its hit on tap.
 */
internal class BinderItemContent(
    private val items: List<BinderCore.Hit>,
    private val searchingDelegate: MutableState<Boolean?>,
    private val sqDelegate: MutableState<String?>,
    private val openDelegate: MutableState<Boolean?>,
    private val prefs: SharedPreferences,
    private val openKey: String,
    private val pages: List<Map<String, Any?>>,
    private val folderDelegate: MutableState<String?>,
    private val pageDelegate: MutableState<Int?>,
    private val editingDelegate: MutableState<Boolean?>,
    private val shownDelegate: MutableState<String?>,
    private val folders: List<Map<String, Any?>>,
    private val palette: Palette,
    private val hiBg: Color,
    private val hiFg: Color,
) : @Composable LazyItemScope.(Int) -> Unit {
    // One search result row: folder or page icon, highlighted name, breadcrumb path and matched snippet.
    @Composable
    override fun invoke(sco: LazyItemScope, i: Int) {
        val hit = items[i]
        // The click handler is rebuilt only when one of these keys changes; otherwise the same
        // BinderOpenHit is reused across recompositions.
        val onClick = remember(searchingDelegate, sqDelegate, hit, openDelegate, prefs, openKey, pages) {
            BinderOpenHit(
                hit, searchingDelegate, sqDelegate, folderDelegate, pageDelegate,
                editingDelegate, openDelegate, prefs, openKey, pages, shownDelegate,
            )
        }
        // Clip comes before clickable so the press ripple stays inside the Chamfer6 shape. Padding
        // comes after it so the padded area is also tappable.
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 52.dp)
                .clip(Chamfer6)
                .clickable(onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 8.dp)
                .testTag("bd-result"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Folder hits get a coloured folder icon; page hits get a muted document icon.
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
            // Weight takes the width left after the icon and spacer, so long text ellipsizes
            // instead of widening the row.
            Column(Modifier.weight(1f)) {
                // Reading sqDelegate.value here makes the row recompose and re-highlight whenever
                // the query changes.
                Text(
                    BinderCore.marked(hit.name, sqDelegate.value, hiBg, hiFg),
                    color = palette.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Hits with an empty path show no breadcrumb. Segments are joined with a chevron,
                // so ["A", "B"] shows as "A › B".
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
                // The snippet shows only when the hit carries matched text, and is capped at two
                // lines.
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
