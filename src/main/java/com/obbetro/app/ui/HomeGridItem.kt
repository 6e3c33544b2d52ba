/*
 * Renders one row of the home grid: the row's list maps at index i are laid out by GridRow across
 * gridCols columns and each is drawn as a ListTile. A tile is pinned when any pin of kind "list"
 * has a ref_id matching its id under idEq, and shared only under the "Shared with Me" title.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.obbetro.shared.idEq

// Lazy item content for one grid row of list tiles.
class HomeGridItem(
    private val items: List<List<Map<String, Any?>>>,
    private val gridCols: Int,
    private val pins: List<Map<String, Any?>>,
    private val title: String,
    private val edgeOf: HashMap<String, Color>,
    private val ops: HomeOps,
    private val ls: List<Map<String, Any?>>,
    private val host: DragHost,
    private val colorOf: Map<Long, Color>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // The item animation sits on the whole row with both fades set to null, so rows move but
        // do not fade; each tile gets the mod from the row lambda instead.
        GridRow(m, gridCols, modifier = with(scope) { Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null) }) { l, mod ->
            val pinned = pins.any { it["kind"] == "list" && idEq(it["ref_id"], l["id"]) }
            // edgeOf is keyed by Reorder.tileKey, so a tile with no entry gets a null edge.
            ListTile(
                l,
                pinned,
                ops,
                showType = true,
                ls = ls,
                host = host,
                shared = title == "Shared with Me",
                colorOf = colorOf,
                modifier = mod,
                edge = edgeOf[Reorder.tileKey(l)]
            )
        }
    }
}
