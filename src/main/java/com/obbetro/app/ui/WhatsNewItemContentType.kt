/*
 * Turns a list index into a content type by passing items[index] to contentType.
 */
package com.obbetro.app.ui

class WhatsNewItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
    ) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
