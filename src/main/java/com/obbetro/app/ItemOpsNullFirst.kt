/*
 * Stateless function object that ignores the given item map and always returns null.
 */
package com.obbetro.app

object ItemOpsNullFirst : (Map<String, Any?>) -> Void? {
    override fun invoke(it: Map<String, Any?>): Void? = null
}
