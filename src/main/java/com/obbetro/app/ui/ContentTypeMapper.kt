/*
 * Maps a list index to that item's content type.
 */
package com.obbetro.app.ui

class ContentTypeMapper(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
