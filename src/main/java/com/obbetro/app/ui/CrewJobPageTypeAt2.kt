/*
 * Maps a list index to the content-type function's result for that item.
 */
package com.obbetro.app.ui

private class CrewJobPageTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
