/*
 * Maps an index to the key of the item at that position.
 */
package com.obbetro.app.ui

class CrewWorkerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int) = key(items[p1])
}
