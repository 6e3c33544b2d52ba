/*
 * Posts an empty body to child m's login-code path and stores the response's "code" entry in
 * codeState as text.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

internal suspend fun requestKidLoginCode(
    c: Ctx,
    m: Map<String, Any?>,
    codeState: MutableState<String?>,
) {
    val path = "/api/users/${m["id"]}/login-code"
    @Suppress("UNCHECKED_CAST")
    val r = c.w("POST", path, J.obj()) as Map<String, Any?>
    // A missing "code" entry stores null.
    codeState.value = r["code"]?.toString()
}
