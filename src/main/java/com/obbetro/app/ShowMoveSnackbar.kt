package com.obbetro.app

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import java.time.LocalDateTime

/** Tells that the chosen time has already passed today and offers to move it to tomorrow. */
suspend fun MainActivity.showMoveSnackbar(at: LocalDateTime, item: Map<String, Any?>) {
    val result = snack.showSnackbar(
        message = "That time has already passed today",
        actionLabel = "Move to Tomorrow",
        withDismissAction = true,
        duration = SnackbarDuration.Long,
    )
    // Only the action button moves the item; dismissing it or letting it time out keeps the chosen
    // time.
    if (result == SnackbarResult.ActionPerformed) act { moveToTomorrow(at, item) }
}
