package com.obbetro.app

/** Runs the block, then always clears the saving row so a failed request can't leave it behind. */
internal suspend fun withSavingRow(rows: MutableList<String>, text: String, block: suspend () -> Unit) {
    // Only the first matching entry is removed, so duplicate rows with the same text stay.
    try { block() } finally { rows.remove(text) }
}
