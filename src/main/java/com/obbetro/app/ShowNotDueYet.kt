package com.obbetro.app

import androidx.compose.material3.SnackbarDuration
import com.obbetro.app.ui.Upcoming

// Tell the user that this chore isn't due yet.
suspend fun MainActivity.showNotDueYet(c: Map<String, Any?>) {
    // No action label is passed, so this snackbar only informs.
    snack.showSnackbar(Upcoming.notDueYet(c), duration = SnackbarDuration.Short)
}
