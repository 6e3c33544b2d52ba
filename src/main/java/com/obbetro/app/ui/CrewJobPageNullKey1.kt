/*
 * A key function that ignores its argument and always returns null.
 */
package com.obbetro.app.ui

private object CrewJobPageNullKey1 : (Any?) -> Nothing? {
    override fun invoke(map: Any?): Nothing? = null
}
