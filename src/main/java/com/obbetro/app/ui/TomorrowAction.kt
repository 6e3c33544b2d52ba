package com.obbetro.app.ui

// Runs the "tomorrow" action for the item.
class TomorrowAction(
    private val ops: ItemOps,
    private val item: Map<String, Any?>
) : () -> Unit {
    override fun invoke() {
        // This acts on the item captured when the action was built.
        ops.tomorrow(item)
    }
}
