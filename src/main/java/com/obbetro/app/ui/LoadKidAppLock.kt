/*
 * Loads child m's app-lock record into st and sets formState to the negation of truthy on that
 * record's "on" entry.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.truthy

internal suspend fun loadKidAppLock(
    c: Ctx,
    m: Map<String, Any?>,
    st: MutableState<Map<String, Any?>?>,
    formState: MutableState<Boolean>,
) {
    // A missing "id" in m is still inserted, as the text null.
    val path = "/api/users/${m["id"]}/app-lock"
    @Suppress("UNCHECKED_CAST")
    st.value = c.get(path) as Map<String, Any?>?
    formState.value = !truthy(st.value?.get("on"))
}
