package com.obbetro.app.ui

// Applies the toggle callback to the item.
class ToggleAction(
    private val toggle: (Map<String, Any?>) -> kotlin.Unit,
    private val item: Map<String, Any?>
) : () -> Unit {
    override fun invoke() {
        // This acts on the item captured when the action was built.
        toggle(item)
    }
}
