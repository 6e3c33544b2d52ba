package com.obbetro.app.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals

/** Snackbar visuals carrying a second action (label and callback) beside the
 * regular action; always dismissible and shown for the long duration. */
class TwoActionSnack(
    override val message: String,
    override val actionLabel: String?,
    val second: String,
    val onSecond: () -> Unit,
) : SnackbarVisuals {
    /**
     * Every instance shows the dismiss button and uses the long duration.
     */
    override val withDismissAction = true
    override val duration = SnackbarDuration.Long
}
