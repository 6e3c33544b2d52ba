package com.obbetro.app.ui

// Permanently deletes the given archived item.
internal class ArchivedDeleteAction(private val onDelete: (Map<String, Any?>) -> Unit, private val item: Map<String, Any?>) : () -> Unit {
    /**
     * The deletion itself happens in onDelete; this only forwards the item.
     */
    override fun invoke() = onDelete(item)
}
