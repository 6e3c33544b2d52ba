/*
 * Maps an index to contentType applied to the item stored there.
 */
package com.obbetro.app.ui

class CrewWorkerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int) = contentType(items[p1])
}
