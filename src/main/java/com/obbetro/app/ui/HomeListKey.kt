package com.obbetro.app.ui

// Maps a list item index to the key of the item at that index.
class HomeListKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or items[i] throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
