package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault
import com.obbetro.app.VaultOps
import kotlinx.coroutines.sync.Mutex

/** Unmount the editor: park the draft inside its owning [Vault] and flush a
 *  pending save. Runs at most once per sheet. A flush failure is swallowed via
 *  runCatching, never thrown, so it can't crash the dispose. */
internal suspend fun vEntrySheetPark(
    dirty: () -> Boolean,
    list: Vault.VList,
    inbound: Boolean,
    ops: VaultOps,
    changed: () -> Boolean,
    gone: MutableState<Boolean>,
    cur: MutableState<VaultOps.VEntry?>,
    label: MutableState<String>,
    value: MutableState<String>,
    mutex: Mutex,
    now: () -> List<String>,
    last: MutableState<List<String>>,
    status: MutableState<String>,
    warn: MutableState<Boolean>,
) {
    // Set before any suspension so a second call returns here, keeping the park to at most once.
    if (gone.value) return
    gone.value = true
    // Without edits no draft is built, so null is parked and any earlier draft is cleared.
    val draft = if (dirty()) {
        Vault.Draft(
            list = list.id,
            id = cur.value?.id,
            shareId = if (inbound) cur.value?.shareId else null,
            label = label.value,
            value = value.value,
        )
    } else null
    // Parked before the flush so the draft survives a flush that fails or suspends.
    ops.v.draft = draft
    if (changed()) runCatching { flush(mutex, now, ops, list, last, status, warn, cur) }
    // Resync the parked entryId with whatever the flush created.
    if (draft != null) ops.v.draft = draft.copy(id = cur.value?.id)
}
