package com.obbetro.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/** Content description of the n-th link button, numbered from 1. */
class NotesOpenLinkDescription(private val n: Int) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // n is zero-based, so n = 0 reads "Open Link 1".
        receiver.contentDescription = "Open Link ${n + 1}"
    }
}
