package com.obbetro.app.ui

/** Maps a position to the caller's key for that item. */
class MoveDialogItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Indexes items directly, so i outside items throws. key receives the item, not its index.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
