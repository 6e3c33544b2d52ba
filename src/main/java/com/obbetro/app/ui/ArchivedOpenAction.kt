package com.obbetro.app.ui

// Opens the given archived item.
internal class ArchivedOpenAction(private val onOpen: (Map<String, Any?>) -> Unit, private val item: Map<String, Any?>) : () -> Unit {
    /**
     * Each call passes the same item captured at construction to onOpen.
     */
    override fun invoke() = onOpen(item)
}
