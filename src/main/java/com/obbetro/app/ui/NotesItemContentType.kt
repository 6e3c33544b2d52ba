package com.obbetro.app.ui

/** Maps a note index to the content type of the note at that index. */
class NotesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
