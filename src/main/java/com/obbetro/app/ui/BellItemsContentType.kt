/*
 * Maps an index to contentType(items[i]); an index outside items throws.
 */
package com.obbetro.app.ui

class BellItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
        override fun invoke(i: Int): Any? {
            return contentType(items[i])
        }
    }
