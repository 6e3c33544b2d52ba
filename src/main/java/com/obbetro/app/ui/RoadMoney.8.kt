package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Body of the settle sheet: a scrolling column with the settle body or an empty
// notice, followed by a note. Tapping a settlement stores it in the given state.
@Composable
private fun roadSettleSheetContent(list: List<RSettle>, ctx: Ctx, full: RFull, state: MutableState<RSettle?>) {
    // Scroll position survives recomposition, keeping a long list reachable.
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (list.isEmpty()) {
            RoadMut("No expenses yet.")
        } else {
            // Each tap replaces the previous value; only the latest tapped settlement is held.
            RoadSettleBody(ctx, full.trip, settle = list, onSettleTap = { status ->
                state.value = status
            })
        }
        // Outside the if/else, so the note shows even with no settlements.
        RoadMut(
            "Settle marks it as paid in the Trip Report. Optional: open a payment app with the amount.",
            size = 12,
        )
    }
}
