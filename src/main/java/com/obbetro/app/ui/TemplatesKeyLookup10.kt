/*
 * Turns an index into key(items[index]); an out-of-range index throws.
 */
package com.obbetro.app.ui

class TemplatesKeyLookup10(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
