package com.obbetro.app.ui

/** Maps a result index to the key of the result at that index. */
class SearchResultKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be valid for items; the key function receives the result itself.
     */
    override fun invoke(i: Int) = key(items[i])
}
