package com.obbetro.app.ui

/** Maps an item index to the content type of the item at that index. */
class SearchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be valid for items; the content-type function receives the item itself.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
