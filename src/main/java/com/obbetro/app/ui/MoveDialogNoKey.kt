/*
 * Key function that yields null for every item.
 */
package com.obbetro.app.ui

object MoveDialogNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
