package com.obbetro.app.ui

// Maps an index of the list to the item content type.
internal class EmptyItemContentTypes<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must be within items; it is not range-checked here.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
