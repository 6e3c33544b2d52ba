package com.obbetro.app.ui

/** Maps an item index to the key of the item at that index. */
class SearchItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be valid for items; the key function receives the item itself.
     */
    override fun invoke(i: Int) = key(items[i])
}
