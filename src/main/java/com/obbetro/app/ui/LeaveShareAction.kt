package com.obbetro.app.ui

import com.obbetro.app.VaultOps

/** Leave the share the entry belongs to, then report it saved. */
suspend fun leaveShareAction(ops: VaultOps, entry: VaultOps.VEntry, onSaved: () -> Unit) {
    // Throws if the entry has no shareId; onSaved then never runs.
    ops.leave(entry.shareId!!)
    onSaved()
}
