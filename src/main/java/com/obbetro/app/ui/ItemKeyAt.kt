/*
 * Turns a list position into the key of the item at that position, using the given key function.
 */
package com.obbetro.app.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    fun invoke(i: Int): Any = key(items[i])
}
