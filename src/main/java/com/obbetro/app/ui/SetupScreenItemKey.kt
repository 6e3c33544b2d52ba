/*
 * Turns a list index into a key by passing items[index] to key.
 */
package com.obbetro.app.ui

class SetupScreenItemKey(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
    ) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
