/*
 * Draws one row of a single-choice list picker with a radio button, a colour swatch and the list
 * name. Tapping the row or its radio button writes the item's id into the shared selection. A row
 * shows as selected when its id matches that selection.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obbetro.shared.long

/**
 * index must be within items; each item map is read for its "id" and "name" keys.
 */
@Composable
private fun LazyItemScope.QuickAddRow(index: Int, items: List<Map<String, Any?>>, sel: MutableState<Long?>, palette: Palette) {
    val it = items[index]
    Row(
        Modifier.fillMaxWidth()
            .clickableNoRipple { sel.value = long(it["id"]) }
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        // Recomputed on each recomposition, so two items with equal ids would both show as
        // selected.
        val selected = sel.value == long(it["id"])
        RadioButton(
            selected = selected, onClick = { sel.value = long(it["id"]) },
            colors = RadioButtonDefaults.colors(selectedColor = palette.accent),
        )
        Box(Modifier.size(10.dp).background(listColor(it, palette)))
        Spacer(Modifier.width(8.dp))
        // A missing name shows as the text "null".
        Text(it["name"].toString(), color = palette.text)
    }
}
