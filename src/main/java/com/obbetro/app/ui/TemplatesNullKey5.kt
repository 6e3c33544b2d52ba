/*
 * Returns null for any item, whatever its value or type.
 */
package com.obbetro.app.ui

object TemplatesNullKey5 : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
