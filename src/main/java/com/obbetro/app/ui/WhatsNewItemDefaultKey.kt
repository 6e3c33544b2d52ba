/*
 * A key function that ignores its argument and returns null for every item.
 */
package com.obbetro.app.ui

object WhatsNewItemDefaultKey : (Any?) -> Void? {
    override fun invoke(materialValue: Any?): Void? = null
}
