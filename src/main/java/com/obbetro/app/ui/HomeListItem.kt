/*
 * Renders one entry of the home list as a ListTile built from the list map at index i, always
 * showing its type. The tile is shared only when the section title is exactly "Shared with Me",
 * and its edge colour comes from edgeOf by Reorder.tileKey.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.obbetro.shared.idEq

// Lazy item content for one list tile.
class HomeListItem(
    private val items: List<Map<String, Any?>>,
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
        val l = items[i]
        // Pinned when any pin of kind "list" has a ref_id equal to this list's id under idEq; the
        // pins are scanned again for every item.
        val pinned = pins.any { it["kind"] == "list" && idEq(it["ref_id"], l["id"]) }
        // Both fade specs are null, so items animate only their placement; a key missing from
        // edgeOf gives a null edge.
        ListTile(
            l,
            pinned,
            ops,
            showType = true,
            ls = ls,
            host = host,
            shared = title == "Shared with Me",
            colorOf = colorOf,
            modifier = with(scope) { Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null) },
            edge = edgeOf[Reorder.tileKey(l)]
        )
    }
}
