/*
 * Supplies a key function that returns null for every item given.
 */
package com.obbetro.app.ui

internal object TemplateItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
