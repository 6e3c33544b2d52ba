package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault
import com.obbetro.app.VaultOps
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

/** Save button: flush the change now; only a successful save marks the sheet
 *  gone (so the park skips it) and calls onSaved. A failure toasts the current
 *  status message and leaves the sheet unparked. */
internal suspend fun vEntrySheetSaveBtn(
    onSaved: () -> Unit,
    c: Ctx,
    busy: MutableState<Boolean>,
    mutex: Mutex,
    now: () -> List<String>,
    ops: VaultOps,
    list: Vault.VList,
    last: MutableState<List<String>>,
    status: MutableState<String>,
    warn: MutableState<Boolean>,
    cur: MutableState<VaultOps.VEntry?>,
    gone: MutableState<Boolean>,
) {
    // Blocks the button for the whole flush; the finally always clears it.
    busy.value = true
    try {
        try {
            flush(mutex, now, ops, list, last, status, warn, cur)
            // Set only after the flush succeeds; on failure the park still runs later.
            gone.value = true
            onSaved()
        } catch (e: Exception) { if (e is CancellationException) throw e else c.toast(status.value) }
    } finally { busy.value = false }
}
