package com.obbetro.app.ui

/** Maps an index to the content type of the item at that index. */
class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
