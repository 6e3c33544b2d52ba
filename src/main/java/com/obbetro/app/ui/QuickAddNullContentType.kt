/*
 * Content-type function that ignores its item and always returns null.
 */
package com.obbetro.app.ui

public object QuickAddNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
