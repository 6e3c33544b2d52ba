/*
 * Draws one worker card for each lazy list index, resolving its currency first.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obbetro.shared.s

class CrewWorkerCardItem(
    private val items: List<Map<String, Any?>>,
    private val defCur: String,
    private val p: Palette,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
                val w = items[i]
                // A worker cur that is null or empty falls back to defCur.
                val cur = s(w["cur"])?.ifEmpty { null } ?: defCur
                // The trailing lambda does nothing.
                CrewWorkerCard(w, cur) {}
    }
}
