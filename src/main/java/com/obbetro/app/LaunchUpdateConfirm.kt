package com.obbetro.app

import android.content.Intent
import androidx.compose.runtime.State
import com.obbetro.app.update.UpdateState

// Start a pending update-confirm intent once; a failure to start it is ignored.
internal fun MainActivity.launchUpdateConfirm(confirm: State<Intent?>) {
    val i = confirm.value ?: return
    // Cleared before starting, so a failed start is never retried.
    UpdateState.confirm.value = null
    runCatching { startActivity(i) }
}
