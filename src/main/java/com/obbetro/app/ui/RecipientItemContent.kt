/*
 * Draws one recipient row for a lazy list: a checkbox and the display name taken from the map at
 * the given index. Selection lives in the shared recips id list. Clicking the row and clicking the
 * checkbox both change that list. Reading the list inside the composable makes the row recompose
 * when the selection changes.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obbetro.shared.long_

class RecipientItemContent(
    private val items: List<*>,
    private val recips: SnapshotStateList<Long>,
    private val palette: Palette,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index] as Map<*, *>
        // When long_ gives null, the id falls back to 0L, so all such rows share one selection.
        val id = long_(p["id"]) ?: 0L
        val on = recips.contains(id)
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable { if (recips.contains(id)) recips.remove(id) else recips.add(id) }
                .padding(vertical = 2.dp).testTag("triprecip"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox applies its new checked value, while the row click toggles by
            // membership; both act on the same list.
            Checkbox(checked = on, onCheckedChange = { if (it) recips.add(id) else recips.remove(id) },
                colors = CheckboxDefaults.colors(checkedColor = palette.accentFill, checkmarkColor = palette.onAccentFill))
            Text(p["display_name"].toString(), color = palette.text)
        }
    }
}
