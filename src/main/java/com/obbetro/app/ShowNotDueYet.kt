package com.obbetro.app

import androidx.compose.material3.SnackbarDuration
import com.obbetro.app.ui.R2BUpcoming

// Tell the user that this chore isn't due yet.
suspend fun MainActivity.showNotDueYet(c: Map<String, Any?>) {
    // No action label is passed, so this snackbar only informs.
    snack.showSnackbar(R2BUpcoming.notDueYet(c), duration = SnackbarDuration.Short)
}
