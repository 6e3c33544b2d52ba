/*
 * Draws one grid row per lazy-list index by casting the entry to a list of template maps and
 * handing it to GridRow with cols, with each cell going to TemplateCardContent.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The same usingState, editingState and deletingState holders are passed to every cell of every
 * row.
 */
class TemplatesRowItem4(private val items: List<*>, private val cols: Int, private val usingState: MutableState<Map<String, Any?>?>, private val editingState: MutableState<Map<String, Any?>?>, private val deletingState: MutableState<Map<String, Any?>?>) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // A non-List entry throws ClassCastException; every cell is drawn by TemplateCardContent.
        GridRow(items[index] as List<Map<String, Any?>>, cols) { t, m -> TemplateCardContent(t, m, usingState, editingState, deletingState) }
    }
}
