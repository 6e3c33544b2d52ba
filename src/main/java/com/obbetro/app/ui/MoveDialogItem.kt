/*
 * Draws the folder at position i of a flat list of (folder fields, depth) pairs as a tappable row
 * with a folder icon and the folder's name. The folder's id is both reported through onPick and
 * compared with cur to pick the name's color.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obbetro.shared.long
import com.obbetro.shared.s

/** One row of the move dialog's folder list: a folder row, indented by depth;
 *  picking it selects that folder. cur = the currently selected folder,
 *  highlighted in the accent color. */
@Composable
fun LazyItemScope.MoveDialogItem(
    i: Int,
    items: List<Pair<Map<String, Any?>, Int>>,
    onPick: (Long?) -> Unit,
    cur: Long?,
    p: Palette,
) {
    val (f, depth) = items[i]
    // The start padding grows 16 dp per level, so depth 2 gives 32 dp. Because clickable comes
    // before padding, the indented area also responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onPick(long(f["id"])) }
            .padding(start = (depth * 16).dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The folder's color string is used when it parses; a failed parse is caught and the fixed
        // default color is used instead.
        Icon(
            Icons.Filled.Folder,
            contentDescription = null,
            Modifier.size(20.dp),
            tint = s(f["color"])?.let { c -> runCatching { hex(c) }.getOrNull() } ?: hex("#3B82F6"),
        )
        Spacer(Modifier.width(8.dp))
        // A missing name shows as the text "null", because toString is called on the nullable map
        // value.
        Text(
            f["name"].toString(),
            color = if (cur == long(f["id"])) p.accent else p.text,
        )
    }
}
