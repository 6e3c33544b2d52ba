package com.obbetro.app.ui

// Maps an index of the list to the item key.
internal class EmptyItemKeys<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must be within items; it is not range-checked here.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
