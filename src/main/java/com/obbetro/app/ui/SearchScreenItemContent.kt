/*
 * Renders the i-th search result as a card; the value taken from its "list" entry sets the card
 * color and is passed to open on click.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obbetro.shared.o

@Composable
internal fun SearchScreenItemContent(
    scope: LazyItemScope,
    i: Int,
    items: List<Pair<Map<String, Any?>, List<Any?>>>,
    p: Palette,
    open: (Map<String, Any?>?) -> Unit,
    qq: String,
) {
    val (l, cells) = items[i]
    with(scope) {
        val m = o(l["list"])
        val accent = p.accentFill
        val onAccent = p.onAccentFill
        val color = listColor(m, p)
        // Keyed on m and open, so the click lambda is reused until either changes.
        AtCard(color = color, onClick = remember(m, open) { { open(m) } }) {
            SearchListCard(cells, p, m, qq, accent, onAccent, open)
        }
    }
}
