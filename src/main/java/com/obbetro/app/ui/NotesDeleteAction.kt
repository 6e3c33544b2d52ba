package com.obbetro.app.ui

/** Delete action — calls onDelete for the note with the flag set to true. */
class NotesDeleteAction(
    private val onDelete: (Map<String, Any?>, Boolean) -> Unit,
    private val s: Map<String, Any?>,
) : () -> Unit {
    /**
     * The flag is always true. s is the note captured at construction.
     */
    override fun invoke() {
        onDelete(s, true)
    }
}
