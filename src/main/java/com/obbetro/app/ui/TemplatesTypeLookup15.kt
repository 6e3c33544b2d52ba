package com.obbetro.app.ui

/**
 * Maps index i to contentType(items[i]); an index outside items throws IndexOutOfBoundsException.
 */
class TemplatesTypeLookup15(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
