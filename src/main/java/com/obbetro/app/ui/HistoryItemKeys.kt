package com.obbetro.app.ui

/**
 * Key of the row at an index, taken from [key] applied to that item.
 */
class HistoryItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        // An index outside items throws; key must return non-null for each item.
        return key(items[p1])
    }
}
