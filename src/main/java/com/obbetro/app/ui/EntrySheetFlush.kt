package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault
import com.obbetro.app.VaultOps
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Best-effort entry-sheet flush: swallow any failure. */
suspend fun entrySheetFlush(
    mutex: Mutex, now: () -> List<String>, ops: VaultOps, list: Vault.VList,
    last: MutableState<List<String>>, status: MutableState<String>,
    warn: MutableState<Boolean>, cur: MutableState<VaultOps.VEntry?>,
) {
    // Any exception from the flush is dropped, so the caller cannot tell whether it succeeded.
    runCatching { flush(mutex, now, ops, list, last, status, warn, cur) }
}

/**
 * Saves the entry sheet when its fields ([now] gives label and value) differ from [last], one
 * save at a time under [mutex]. The first save creates the entry and keeps it in [cur]. [status]
 * tells how it went and [warn] marks a failed save, which is thrown on to the caller.
 */
internal suspend fun flush(
    mutex: Mutex, now: () -> List<String>, ops: VaultOps, list: Vault.VList,
    last: MutableState<List<String>>, status: MutableState<String>,
    warn: MutableState<Boolean>, cur: MutableState<VaultOps.VEntry?>,
) = mutex.withLock {
    val v = now()
    if (v == last.value) return@withLock
    status.value = "Saving…"
    try {
        val e = cur.value
        val id = ops.saveEntry(list, e, v[0], v[1])
        cur.value = (e ?: VaultOps.VEntry(id, v[0], v[1])).copy(id = id ?: e?.id, label = v[0].trim(), value = v[1])
        last.value = v
        status.value = "Saved"; warn.value = false
    } catch (e: Exception) {
        status.value = VaultOps.errText(e); warn.value = true
        throw e
    }
}
