/*
 * Turns a list position into the content type of the item at that position.
 */
package com.obbetro.app.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * The Number is truncated to Int, and any non-Number argument throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    fun invoke(i: Int): Any? = contentType(items[i])
}
