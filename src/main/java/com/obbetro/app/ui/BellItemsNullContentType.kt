/*
 * Content-type function that ignores its item and always returns null.
 */
package com.obbetro.app.ui

object BellItemsNullContentType : (Any?) -> Any? {
        override fun invoke(item: Any?): Any? {
            return null
        }
    }
