package com.obbetro.shared

// The pull result: every change gathered across all pages, the last page's cursor,
// and whether any page signalled a reset.
data class PullResult(
    val changes: List<Change>,
    val cursor: Long,
    val reset: Boolean,
) {
    /**
     * A reset counts as changed even when no page carried any changes.
     */
    val changed: Boolean get() = reset || changes.isNotEmpty()
}
