package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

/** Puts a recent search back into the query field. */
internal class SearchRecentClickAction(
    private val r: String,
    private val qDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Replaces the whole query text with the recent entry; nothing is appended.
        qDelegate.value = r
    }
}
