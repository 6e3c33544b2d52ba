/*
 * Scrolls to a requested setting's stored offset after a 400 ms wait, then clears focus.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

internal suspend fun scrollToSettingAndClearFocus(want: String?, scroll: ScrollState) {
    if (want == null) return
    delay(400)
    val y = SettingsNav.ys[want]
    if (y != null) scroll.animateScrollTo(y)
    // Runs even when no offset is stored, but not when want is null.
    SettingsNav.focus.value = null
}
