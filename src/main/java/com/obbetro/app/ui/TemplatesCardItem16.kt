/*
 * Draws one template card per lazy-list index by casting the entry to a map and passing TplCard a
 * click action bound to usingState.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("UNCHECKED_CAST")
class TemplatesCardItem16(private val items: List<*>, private val usingState: MutableState<Map<String, Any?>?>) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // A non-Map entry throws ClassCastException, and an out-of-range index throws from the
        // list lookup.
        val t = items[index] as Map<String, Any>
        // Tap the card to use this template
        val onTap = remember(t) { TemplatesScreenUsingAction10(t, usingState) }
        TplCard(t, onTap, null, null)
    }
}
