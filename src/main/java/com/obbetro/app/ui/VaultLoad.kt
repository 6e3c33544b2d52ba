/*
 * Loads one vault list's entries into Compose state, raising busy while the call runs.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.app.Vault
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun loadVault(
    v: Vault, l: Vault.VList, busy: MutableState<Boolean>,
    entries: MutableState<List<Vault.Entry>>, cur: MutableState<Vault.VList?>,
    err: MutableState<String?>,
) {
    busy.value = true
    try {
        val e = v.items(l)
        entries.value = e
        cur.value = l
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an error
        // message.
        throw e
    } catch (e: Exception) {
        // On failure entries and cur keep their previous values; only err changes.
        err.value = vaultFailText(e)
    }
    busy.value = false
}
