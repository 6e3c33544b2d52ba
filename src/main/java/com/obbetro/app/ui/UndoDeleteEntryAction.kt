package com.obbetro.app.ui

import com.obbetro.app.VaultOps

/** Undo of the entry delete: reverse it. */
suspend fun undoDeleteEntryAction(ops: VaultOps, lid: Long, iid: Long) {
    // Works from ids alone, captured when the delete ran.
    ops.undeleteEntry(lid, iid)
}
