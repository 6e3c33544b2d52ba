package com.obbetro.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.obbetro.app.VaultOps

/** On dispose, unregisters the parker if it is still the registered one. */
internal class VEntrySheetDisposable(
    private val ops: VaultOps,
    private val park: suspend () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check, so a parker registered later by another sheet is left alone.
        if (ops.v.parker === park) ops.v.parker = null
    }
}
