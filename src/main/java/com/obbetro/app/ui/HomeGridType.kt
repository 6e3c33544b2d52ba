package com.obbetro.app.ui

// Maps a grid row index to the content type of the row at that index.
class HomeGridType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or items[i] throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
