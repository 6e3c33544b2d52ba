/*
 * Content-type function that ignores its item and always returns null.
 */
package com.obbetro.app.ui

object BinderItemsNullContentType : (Any?) -> Any? {
        override fun invoke(_item: Any?): Any? {
            return null
        }
    }
