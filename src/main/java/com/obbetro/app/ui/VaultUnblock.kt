/*
 * Unblocks the user and shows a note, then increments rev so readers of that state see a change.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableIntState
import com.obbetro.app.VaultOps

internal suspend fun vaultUnblock(ops: VaultOps, uid: Long, c: Ctx, name: String, rev: MutableIntState) {
    ops.unblock(uid); c.note("$name unblocked"); rev.intValue++
}
