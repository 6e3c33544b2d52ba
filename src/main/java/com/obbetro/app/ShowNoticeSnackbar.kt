package com.obbetro.app

import androidx.compose.runtime.State
import androidx.lifecycle.lifecycleScope
import com.obbetro.app.update.UpdateState
import kotlinx.coroutines.launch

// One-shot update notice in the signed-in shell. The notice is cleared
// as soon as it is consumed here, so it can't replay.
internal fun MainActivity.showNoticeSnackbar(notice: State<String?>) {
    val n = notice.value ?: return
    // Cleared before showing, so a later call with the same state can't repeat it.
    UpdateState.notice.value = null

    // Only update notices get the snackbar.
    if (n.startsWith("Updated to")) {
        lifecycleScope.launch { showWhatsNewSnackbar(n) }
    } else toast(n)
}
