package com.obbetro.app.ui

// Content type of an archived list item; always null.
class ArchivedItemContentType(private val items: List<Map<String, Any?>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Null for every index, so all items share one content type.
        return null
    }
}
