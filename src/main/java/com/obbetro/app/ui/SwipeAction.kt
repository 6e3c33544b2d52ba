package com.obbetro.app.ui

// Runs the optional swipe action for the item.
class SwipeAction(
    private val ops: ItemOps,
    private val item: Map<String, Any?>
) : () -> Unit {
    override fun invoke() {
        // This does nothing when no swipe handler is set.
        ops.swipe?.invoke(item)
    }
}
