/*
 * Draws one trip row for a lazy list: a selection checkbox, a colored marker, the bold name and an
 * open count, all read from the map at the given index. Selection lives in the shared picked id
 * list, which both the row click and the checkbox change. Reading that list here makes the row
 * recompose when it changes.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_

/**
 * Unlike the recipient row, this class implements no function type, so callers use its invoke
 * operator directly.
 */
class TripItemContent(
    private val items: List<*>,
    private val picked: SnapshotStateList<Long>,
    private val palette: Palette,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val t = items[index] as Map<*, *>
        // When long_ gives null, the id falls back to 0L, so such trips share one selection state.
        val id = long_(t["id"]) ?: 0L
        val selected = picked.contains(id)
        Row(
            modifier = Modifier.fillMaxWidth().clickable { if (picked.contains(id)) picked.remove(id) else picked.add(id) }
                            .padding(vertical = 4.dp).testTag("triplist"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = selected, onCheckedChange = { if (it) picked.add(id) else picked.remove(id) },
                colors = CheckboxDefaults.colors(checkedColor = palette.accentFill, checkmarkColor = palette.onAccentFill))
            Box(Modifier.size(10.dp).background(listColor(t, palette)))
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets the name fill the remaining width, which pushes the count to the
            // row's end.
            Text(t["name"].toString(), fontWeight = FontWeight.Bold, color = palette.text, modifier = Modifier.weight(1f))
            // When long_ gives null for open, the label reads "0 to Get".
            Text("${long_(t["open"]) ?: 0L} to Get", fontSize = 13.sp, color = palette.muted)
        }
    }
}
