/*
 * Acts as the composable item lambda for a lazy list of recent search strings. Each row shows a
 * search icon and the string, and tapping the row writes that string into the shared query state.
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
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Renders one recent search; tapping it puts it back into the query. */
class SearchRecentItemContent(
    private val items: List<Any?>,
    private val qDelegate: MutableState<String>,
    private val p: Palette,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a String, or this cast throws ClassCastException.
        val r = items[index] as String
        // Keyed only on r, so qDelegate is captured once per string and the action survives
        // recompositions.
        val recentClick = remember(r) { SearchRecentClickAction(r, qDelegate) }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = recentClick)
                .padding(vertical = 8.dp).testTag("srch-recent-item"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description leaves the icon decorative, and the text beside it
            // carries the meaning.
            Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), tint = p.muted)
            Spacer(Modifier.width(10.dp))
            Text(r, color = p.text)
        }
    }
}
