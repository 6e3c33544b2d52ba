/*
 * Sends one PATCH for child m, built from the edit sheet's name, color, theme, accent, lock and
 * name-change states, then dismisses the sheet.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

internal suspend fun saveKidEdits(
    c: Ctx,
    m: Map<String, Any?>,
    onDismiss: () -> Unit,
    nameState: MutableState<String>,
    colorState: MutableState<String>,
    themeState: MutableState<String>,
    accentState: MutableState<String?>,
    lockState: MutableState<Boolean>,
    canNameState: MutableState<Boolean>,
) {
    val path = "/api/users/${m["id"]}"
    c.w(
        "PATCH",
        path,
        J.obj(
            "display_name" to nameState.value.trim(),
            "color" to colorState.value,
            "theme" to themeState.value,
            "accent" to accentState.value,
            "theme_locked" to lockState.value,
            "name_change_allowed" to canNameState.value,
        ),
    )
    // This runs only if c.w returns without throwing.
    onDismiss()
}
