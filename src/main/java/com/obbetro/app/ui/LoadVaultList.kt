/*
 * Creates a vault list named n through ops, increments rev, then stores the new list in cur.
 */
package com.obbetro.app.ui

import com.obbetro.app.Vault
import com.obbetro.app.VaultOps

private suspend fun loadVaultList(ops: VaultOps, n: String, rev: androidx.compose.runtime.MutableIntState,
                                  cur: androidx.compose.runtime.MutableState<Vault.VList?>) {
    // If createList throws, the exception propagates and neither rev nor cur changes.
    val list = ops.createList(n)
    rev.intValue++
    cur.value = list
}
