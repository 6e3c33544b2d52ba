package com.obbetro.shared

// Pulls server changes since a cursor, page by page. For each page onReset runs first
// (if the page resets), then onChanges with the page's changes, and only then is the
// cursor stored, so a crash mid-pull re-fetches the same page. Paging stops when a
// page reports no more.
object Puller {
    suspend fun pull(
        cursor: CursorStore,
        signInCursor: Long,
        fetch: suspend (Long) -> ChangesPage,
        onReset: suspend () -> Unit = {},
        onChanges: suspend (List<Change>) -> Unit = {},
    ): PullResult {
        val saved = cursor.get()
        // A stored cursor above zero wins; otherwise start at signInCursor.
        var start = if (saved > 0) saved else signInCursor
        val applied = ArrayList<Change>()
        var didReset = false
        while (true) {
            val page = fetch(start)
            // This runs once for each resetting page, so onReset may fire several times in one
            // pull; didReset stays true once set.
            if (page.reset) { onReset(); didReset = true }
            if (page.changes.isNotEmpty()) {
                onChanges(page.changes)
                applied.addAll(page.changes)
            }
            val next = page.cursor
            cursor.put(next)
            // If fetch or a callback throws, cursors already stored for earlier pages remain.
            if (!page.more) return PullResult(applied, next, didReset)
            start = next
        }
    }
}
