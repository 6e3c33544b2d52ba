package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault
import com.obbetro.app.VaultOps
import kotlinx.coroutines.sync.Mutex

/** Best-effort entry-sheet flush: swallow any failure. */
suspend fun entrySheetFlush(
    mutex: Mutex, now: () -> List<String>, ops: VaultOps, list: Vault.VList,
    last: MutableState<List<String>?>, status: MutableState<String?>,
    warn: MutableState<Boolean>, cur: MutableState<VaultOps.VEntry?>,
) {
    // Any exception from the flush is dropped, so the caller cannot tell whether it succeeded.
    runCatching { flushEntrySheet(mutex, now, ops, list, last, status, warn, cur) }
}
