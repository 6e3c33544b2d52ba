package com.obbetro.app

import kotlinx.coroutines.CancellationException

/** Runs [block], toasts any failure except cancellation, then refreshes. */
internal suspend fun MainActivity.act(block: suspend () -> Unit) {
    // Cancellation is rethrown so the coroutine stops; refresh is then skipped.
    try { block() } catch (e: Exception) {
        if (e is CancellationException) throw e
        toast(errText(e))
    }
    refresh()
}
