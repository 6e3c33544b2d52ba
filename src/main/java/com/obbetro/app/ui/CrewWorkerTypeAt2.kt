/*
 * Turns a per-item content type function into a lookup by list index.
 */
package com.obbetro.app.ui

class CrewWorkerTypeAt2(
    private val contentType: (Map<String, Any?>) -> Any?,
    private val items: List<Map<String, Any?>>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
