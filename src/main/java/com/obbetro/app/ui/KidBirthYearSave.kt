/*
 * PATCHes the kid's birth_year through ctx.w, then copies the saved value into savedText and the
 * map k.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

suspend fun KidBirthYearSave(
    ctx: Ctx,
    k: MutableMap<String, Any?>,
    year: Int?,
    yearText: MutableState<String>,
    savedText: MutableState<String>,
): Unit {
    ctx.w(
        "PATCH",
        "/api/users/" + k["id"],
        J.obj(
            "birth_year" to year,
        ),
    )
    // Runs only if ctx.w returns without throwing; stores the trimmed text, so " 2015 " is saved
    // as "2015".
    savedText.value = yearText.value.trim()
    k["birth_year"] = year
    ctx.note("Saved")
}
