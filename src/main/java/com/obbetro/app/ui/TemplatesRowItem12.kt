/*
 * Draws one grid row per lazy-list index: the entry is cast to a list of template maps and handed
 * to GridRow with cols, and GridRow's cell lambda wraps each template in a top-start Box holding
 * TplCard.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

// ── Grid items ──
class TemplatesRowItem12(private val items: List<*>, private val cols: Int, private val usingState: MutableState<Map<String, Any?>?>) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // A non-List entry throws ClassCastException, but the element types are checked only when
        // a cell uses them.
        GridRow(items[index] as List<Map<String, Any?>>, cols) { t, mod ->
            Box(mod, Alignment.TopStart) {
                // Tap the card to use this template
                val onTap = remember(t) { TemplatesScreenUsingAction8(t, usingState) }
                TplCard(t, onTap, null, null)
            }
        }
    }
}
