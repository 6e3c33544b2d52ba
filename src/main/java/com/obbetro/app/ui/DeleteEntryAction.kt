package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault
import com.obbetro.app.VaultOps
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Delete entry: wait for the mutex, delete the current entry, then offer an undo if it was deleted and has an id. */
suspend fun deleteEntryAction(
    mutex: Mutex, ops: VaultOps, list: Vault.VList, entry: VaultOps.VEntry, ctx: Ctx,
    onSaved: () -> Unit, cur: MutableState<VaultOps.VEntry?>,
) {
    // The lock is not held during the delete; this only waits for the current holder to finish.
    mutex.withLock {}                              // wait until the mutex is free
    val fresh = cur.value
    // Prefer the latest entry in cur and fall back to the passed entry.
    val base = fresh ?: entry
    val removed = ops.deleteEntry(list, base)
    val gid = base.id
    if (removed && gid != null) {
        // Copy the id now so the undo does not read list later.
        val lid = list.id
        ctx.undo("Deleted for everyone it was shared with") { undoDeleteEntryAction(ops, lid, gid) }
    }
    onSaved()
}
