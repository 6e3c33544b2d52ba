/*
 * Maps a list index to the key computed from that item.
 */
package com.obbetro.app.ui

class ItemKeyMapper(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
