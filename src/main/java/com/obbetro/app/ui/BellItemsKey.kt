/*
 * Turns a per-item key function into one that takes an index into items.
 */
package com.obbetro.app.ui

class BellItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
        override fun invoke(i: Int): Any? {
            return key(items[i])
        }
    }
