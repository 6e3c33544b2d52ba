/*
 * PATCHes child_level for kid k through ctx.w, then updates kidLevel and k and notes the text from
 * KidLevelRules.levelToast.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

suspend fun KidLevelSave(
    ctx: Ctx,
    k: MutableMap<String, Any?>,
    level: String,
    name: String,
    kidLevel: MutableState<String?>,
): Unit {
    ctx.w("PATCH", "/api/users/" + k["id"], J.obj("child_level" to level))
    // Skipped when ctx.w throws, so kidLevel and k keep their earlier values.
    kidLevel.value = level
    k["child_level"] = level
    ctx.note(
        KidLevelRules.levelToast(
            name,
            level,
        ),
    )
}
