/*
 * Same shape as ItemOpsNullFirst: takes any item map, returns null.
 */
package com.obbetro.app

object ItemOpsNullSecond : (Map<String, Any?>) -> Void? {
    override fun invoke(it: Map<String, Any?>): Void? = null
}
