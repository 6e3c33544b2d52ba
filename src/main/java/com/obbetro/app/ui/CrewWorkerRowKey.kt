/*
 * Applies key to items[p1], so each index maps to its item's key.
 */
package com.obbetro.app.ui

class CrewWorkerRowKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int) = key(items[p1])
}
