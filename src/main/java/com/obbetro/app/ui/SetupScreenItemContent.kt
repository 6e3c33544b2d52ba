/*
 * Renders one row of a lazy list of zone strings, taking the string at the given index as the
 * row's text. The row is drawn bold in the palette's accent color when that string equals
 * tzDelegate's current value, and in the normal text color otherwise. Tapping the row runs
 * ZoneSelectAction, which stores the string in tzDelegate and sets pickingDelegate to false.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class SetupScreenItemContent(
    private val items: List<String>,
    private val palette: Palette,
    private val tzDelegate: MutableState<String>,
    private val pickingDelegate: MutableState<Boolean>,
    ) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        ) {
        // An index outside the list throws IndexOutOfBoundsException.
        val s: String = items.get(index)
        val selected: Boolean = s == tzDelegate.value
        // The click handler is kept across recompositions for the same zone.
        val onClick = remember(s) { ZoneSelectAction(s, tzDelegate, pickingDelegate) }
        Text(
            text = s,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
            color = if (selected) palette.accent else palette.text,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
