/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.obbetro.app.ui

class CrewWorkerKeyAt2(private val key: (Map<String, Any?>) -> Any?, private val items: List<Map<String, Any?>>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
