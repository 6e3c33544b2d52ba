package com.obbetro.app

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult

// "Updated to …" with a "What's New" action that opens the sheet.
internal suspend fun MainActivity.showWhatsNewSnackbar(text: String) {
    // Long duration with a dismiss action; only tapping the action opens the sheet.
    val r = snack.showSnackbar(text, "What's New", true, SnackbarDuration.Long)
    if (r == SnackbarResult.ActionPerformed) whatsNew.value = true
}
