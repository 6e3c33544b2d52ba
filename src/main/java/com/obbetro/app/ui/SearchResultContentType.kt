package com.obbetro.app.ui

/** Maps a result index to the content type of the result at that index. */
class SearchResultContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be valid for items; the content-type function receives the result itself.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
