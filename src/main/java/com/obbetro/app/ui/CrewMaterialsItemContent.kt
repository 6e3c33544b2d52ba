/*
 * Renders the material group at idx inside a test-tagged card, drawing it through CrewMaterialLine
 * with the given money formatter and palette.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class CrewMaterialsItemContent(
    private val items: List<Map<String, Any?>>,
    private val money: (Long) -> String,
    private val p: Palette,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // An idx past the end of the list throws.
        val mg = items[idx]
        AtCard(Modifier.testTag("crew-matgroup")) {
            with(CrewMaterialLine(mg, money, p)) { Render() }
        }
    }
}
