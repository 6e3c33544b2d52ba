package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.VaultOps
import com.obbetro.shared.o

/** Loads the overview if it is not loaded yet, reporting failures, and sets [forgot]
 *  when the overview contains a vault. */
suspend fun lockGateOverviewLoad(
    overview: MutableState<Map<String, Any?>?>,
    ops: VaultOps,
    err: MutableState<String?>,
    forgot: MutableState<Boolean>,
) {
    // Fetches only while null; a failure stores null, so the next call tries again.
    if (overview.value == null) {
        val r = runCatching { ops.overview() }
        if (r.isFailure) err.value = failText(r.exceptionOrNull()!!)
        overview.value = r.getOrNull()
    }
    val v = o(overview.value?.get("vault"))
    // Never resets forgot to false.
    if (v != null) forgot.value = true
}
