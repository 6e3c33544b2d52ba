package com.obbetro.app.ui

/**
 * Maps an index to the key of the item at that index.
 */
class LazyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the key lambda must never return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
