/*
 * Applies contentType to the item that items holds at index p1.
 */
package com.obbetro.app.ui

class CrewWorkerRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int) = contentType(items[p1])
}
