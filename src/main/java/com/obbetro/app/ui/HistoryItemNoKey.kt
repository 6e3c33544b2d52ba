/*
 * Item key function that returns null for every input.
 */
package com.obbetro.app.ui

object HistoryItemNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
