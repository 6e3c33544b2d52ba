package com.obbetro.app.ui

// Maps a list item index to the content type of the item at that index.
class HomeListType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or items[i] throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
