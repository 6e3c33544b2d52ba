/*
 * Renders a single-choice dropdown that shows the label paired with the current value and, when a
 * menu item is tapped, closes the menu and passes that item's value to onPick. The caller owns the
 * selection: value is never changed here, so the shown label updates only once the caller passes a
 * new value back in.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Each pair in options is a selectable value and its label; values are compared with ==.
 */
@Composable
internal fun <T> CrewSelect(options: List<Pair<T, String>>, value: T, tag: String, onPick: (T) -> Unit) {
    val p = localPalette.current
    // Local open flag, remembered across recompositions: tapping the row sets it true, and
    // dismissing or picking sets it false.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // Because clickable comes before padding, the padded area is also tappable.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(chamfer6)
                .background(p.card)
                .border(1.dp, p.line, chamfer6)
                .clickable { expanded = true }
                .padding(12.dp)
                .testTag(tag),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The first option equal to value supplies the label, so duplicate values show the
            // earlier label. If none matches or options is empty, Pick One is shown; for example,
            // value 3 with options (1,"A"),(2,"B") shows Pick One.
            Text(
                options.firstOrNull { it.first == value }?.second ?: "Pick One",
                color = p.text,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(Icons.Filled.ArrowDropDown, null, tint = p.muted)
        }
        // Dismissing only closes the menu and leaves the selection untouched.
        DropdownMenu(expanded, { expanded = false }, shape = Design.menu(chamfer6), containerColor = p.bg2) {
            // Items appear in list order, and expanded is cleared before onPick runs.
            options.forEach { (v, label) ->
                DropdownMenuItem(
                    text = { Text(label, color = p.text) },
                    onClick = { expanded = false; onPick(v) },
                )
            }
        }
    }
}
