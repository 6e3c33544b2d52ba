/*
 * A key function that ignores its argument and always returns null.
 */
package com.obbetro.app.ui

private object CrewJobPageNullKey2 : (Any?) -> Nothing? {
    override fun invoke(map: Any?): Nothing? = null
}
