package com.obbetro.app.ui

// Key of an archived list item, computed from its index and the item.
class ArchivedItemKey(private val key: (Int, Map<String, Any?>) -> Any, private val items: List<Map<String, Any?>>) : (Int) -> Any { override fun invoke(index: Int) = key(index, items[index]) }
