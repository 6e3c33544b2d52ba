package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault
import com.obbetro.app.VaultOps
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

/** Ask to close: flush a pending save before handing off. Marking the sheet
 *  gone lets the park skip its own draft and flush. A failure toasts the
 *  current status and leaves the editor open. */
internal suspend fun vEntrySheetClose(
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
    // Stays set through the whole flush; the finally clears it on success, failure or
    // cancellation.
    busy.value = true
    try {
        try {
            flush(mutex, now, ops, list, last, status, warn, cur)
            // Only reached after a successful flush, so the park then skips its draft and flush.
            gone.value = true
            onSaved()
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops instead of toasting.
            if (e is CancellationException) throw e
            c.toast(status.value)
        }
    } finally { busy.value = false }
}
