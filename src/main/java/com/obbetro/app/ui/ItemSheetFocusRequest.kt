package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** Consumes the one-shot focus request: clears the flag, then requests focus on the link field. */
fun itemSheetFocusRequest(focusNew: MutableState<Boolean>, linkFocus: FocusRequester) {
    if (focusNew.value) {
        // The flag is cleared before the request, so a failed or throwing request is never
        // retried.
        focusNew.value = false
        runCatching { linkFocus.requestFocus() }
    }
}
