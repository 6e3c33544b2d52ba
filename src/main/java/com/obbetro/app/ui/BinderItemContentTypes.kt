package com.obbetro.app.ui

// Maps an index of the binder hit list to the item content type.
internal class BinderItemContentTypes(
    private val contentType: (BinderCore.Hit) -> Any?,
    private val items: List<BinderCore.Hit>,
) : (Int) -> Any? {
    /**
     * The index must be within items; it is not range-checked here.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
