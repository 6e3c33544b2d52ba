package com.obbetro.app.ui

/** Opens the given URL via onOpenUrl. */
class NotesOpenUrlAlt(
    private val onOpenUrl: (String) -> Unit,
    private val u: String,
) : () -> Unit {
    override fun invoke() {
        // Passes u exactly as it was captured when the action was built.
        onOpenUrl(u)
    }
}
