/*
 * Returns key applied to the item at the given list index.
 */
package com.obbetro.app.ui

internal class CrewMaterialsKeyAtB(
    private val key: Function1<Any?, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}
