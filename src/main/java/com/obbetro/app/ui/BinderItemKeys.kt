package com.obbetro.app.ui

// Maps an index of the binder hit list to the item key.
internal class BinderItemKeys(
    private val key: (Any) -> Any,
    private val items: List<BinderCore.Hit>,
) : (Int) -> Any {
    /**
     * The index must be within items; it is not range-checked here.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
