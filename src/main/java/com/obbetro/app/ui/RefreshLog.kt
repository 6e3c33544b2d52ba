package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.truthy
import java.util.concurrent.CancellationException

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

/**
 * Loads the list's crew change log into [log]: the newest page, or with [more] the page older than
 * the last row shown, added below it. [logMore] tells whether older rows remain; [logNote] holds
 * the error of a failed load, or null.
 */
suspend fun loadLog(
    id: Long,
    log: androidx.compose.runtime.snapshots.SnapshotStateList<Map<String, Any?>>,
    ctx: Ctx,
    logNote: MutableState<String?>,
    logMore: MutableState<Boolean>,
    more: Boolean,
) {
    try {
        val before = if (more) log.lastOrNull()?.get("id")?.let { "?before=$it" } ?: "" else ""
        val r = ctx.get("/api/lists/$id/crew/log$before")
        if (!more) log.clear()
        log.addAll(jobjs(r["log"]))
        logMore.value = truthy(r["more"])
        logNote.value = null
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        logNote.value = ctx.errText(e)
    }
}
