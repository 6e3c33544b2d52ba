/*
 * Loads child m's kid-login username and sets loadedState last, after both username states are
 * filled.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.s

internal suspend fun loadKidLogin(
    c: Ctx,
    m: Map<String, Any?>,
    priorState: MutableState<String?>,
    userState: MutableState<String>,
    loadedState: MutableState<Boolean>,
) {
    val path = "/api/users/${m["id"]}/kid-login"
    @Suppress("UNCHECKED_CAST")
    val response = c.get(path) as Map<String, Any?>
    priorState.value = s(response["username"])
    // If s gives null, userState gets an empty string while priorState stays null.
    userState.value = priorState.value ?: ""
    loadedState.value = true
}
