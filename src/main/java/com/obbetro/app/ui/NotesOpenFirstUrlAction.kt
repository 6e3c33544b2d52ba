package com.obbetro.app.ui

/** Opens the first URL of the note via onOpenUrl. */
class NotesOpenFirstUrlAction(
    private val onOpenUrl: (String) -> Unit,
    private val urls: List<String>,
) : () -> Unit {
    override fun invoke() {
        // urls must be non-empty, because an empty list throws at index 0.
        onOpenUrl(urls[0])
    }
}
