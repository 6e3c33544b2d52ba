/*
 * Maps a list index to the content type computed for that item.
 */
package com.obbetro.app.ui

class HistoryItemTypes(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return contentType(items[p1])
    }
}
