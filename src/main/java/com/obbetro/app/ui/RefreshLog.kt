package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

/** Reload the log. */
suspend fun refreshLog(
    id: Long,
    log: androidx.compose.runtime.snapshots.SnapshotStateList<Map<String, Any?>>,
    ctx: Ctx,
    logNote: MutableState<String?>,
    logMore: MutableState<Boolean>,
) {
    // Same as loadLog with its final flag set to false.
    loadLog(id, log, ctx, logNote, logMore, false)
}
