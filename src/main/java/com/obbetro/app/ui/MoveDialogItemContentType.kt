/*
 * Turns a per-item content-type function into a lookup by position over items.
 */
package com.obbetro.app.ui

class MoveDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
