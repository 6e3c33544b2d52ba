package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

/** Email action — builds the mailto link from the note and the addNotes flag and passes it to onEmail. */
class NotesEmailAction(
    private val onEmail: (String) -> Unit,
    private val s: Map<String, Any?>,
    private val addNotes: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // addNotes is read at click time, so the latest toggle state goes into the link.
        onEmail(NotesRules.mailto(s, addNotes.value))
    }
}
