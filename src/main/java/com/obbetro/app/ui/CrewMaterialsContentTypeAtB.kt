/*
 * Looks up the item at an index and returns contentType applied to it.
 */
package com.obbetro.app.ui

internal class CrewMaterialsContentTypeAtB(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
