/*
 * Draws one lazy-list entry, which is a chunk of country tiles at the given index. The tiles share
 * the row width equally and stretch to the height of the tallest tile. A tile shows as open when
 * its cc equals the shared openCountry state, and its click handler changes that same state.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lays out one item's country rows side by side in a Row; a single row gets a spacer beside it. */
class CountryRowItem(
    private val items: List<List<TravelCore.CountryRow>>,
    private val openCountry: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index falls outside items.
        val rows = items[index]
        // IntrinsicSize.Min together with each tile's fillMaxHeight makes all tiles in the row
        // equally tall.
        Row(
            Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The remember call is keyed on openCountry and c, so each tile's click handler is
            // rebuilt only when one of them changes.
            rows.forEach { c ->
                CountryTile(
                    c,
                    c.cc == openCountry.value,
                    Modifier.weight(1f).fillMaxHeight(),
                    remember(openCountry, c) { OpenCountryClick(c, openCountry) },
                )
            }
            // The spacer takes the other weighted half, so a lone tile is as wide as a tile in a
            // two-tile row.
            if (rows.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
