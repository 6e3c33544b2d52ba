/*
 * Content-type function that returns null for every item given.
 */
package com.obbetro.app.ui

internal object NullItemContentType : (Any) -> Nothing? {
    override fun invoke(obj: Any): Nothing? {
        return null
    }
}
