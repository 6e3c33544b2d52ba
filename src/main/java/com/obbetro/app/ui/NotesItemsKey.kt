/*
 * Applies key to the item at an index; out-of-range indexes throw.
 */
package com.obbetro.app.ui

class NotesItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(it: Int) = key(items[it])
}
