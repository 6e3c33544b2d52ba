package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

// Selects the given zone and closes the picker.
internal class ZoneSelectAction(
    private val zone: String,
    private val tzDelegate: MutableState<String>,
    private val pickingDelegate: MutableState<Boolean>,
    ) : () -> Unit {
    /**
     * Picking the zone that is already current still closes the picker.
     */
    override fun invoke() {
        tzDelegate.value = zone
        pickingDelegate.value = false
    }
}
