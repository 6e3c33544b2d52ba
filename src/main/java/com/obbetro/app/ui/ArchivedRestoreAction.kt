package com.obbetro.app.ui

// Restores the given archived item.
internal class ArchivedRestoreAction(private val onRestore: (Map<String, Any?>) -> Unit, private val item: Map<String, Any?>) : () -> Unit {
    /**
     * Forwards the captured item; any restore logic lives in onRestore.
     */
    override fun invoke() = onRestore(item)
}
