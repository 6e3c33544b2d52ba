package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Each entry of items is one grid row and must itself be a List.
 */
class TemplatesRowItem4(private val items: List<*>, private val cols: Int, private val usingState: MutableState<Map<String, Any>>, private val editingState: MutableState<*>, private val deletingState: MutableState<*>) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // A non-List entry throws ClassCastException; every cell gets a fresh TemplatesRowContent.
        R2CGridRow(items[index] as List<*>, cols) { t, m -> TemplatesRowContent(usingState, editingState, deletingState)(t, m) }
    }
}
