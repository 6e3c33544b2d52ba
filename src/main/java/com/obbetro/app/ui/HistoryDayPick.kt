package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

// Selects the entry ending at [end] and reports it to [onPick].
internal class HistoryDayPick(
    private val end: Long,
    private val onPick: (Long) -> Unit,
    private val selDelegate: MutableState<Long?>,
) : () -> Unit {
    /**
     * The selection is updated before onPick runs, so the callback already sees the new value.
     */
    override fun invoke() {
        selDelegate.value = end
        onPick(end)
    }
}
