package com.obbetro.app.ui

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestBinderFocus(focus: FocusRequester) {
    try {
        // Any throwable from requestFocus is swallowed, so the calling coroutine carries on.
        focus.requestFocus()
    } catch (_: Throwable) {
        // A failed focus request is ignored.
    }
}
