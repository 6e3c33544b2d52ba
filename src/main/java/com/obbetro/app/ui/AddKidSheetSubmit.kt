/*
 * Posts the new child's name and chosen color to the household children path, then dismisses the
 * sheet and passes a confirmation note to c.note.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import com.obbetro.shared.J

suspend fun addKidSheetSubmit(
    c: Ctx,
    n: String,
    onDismiss: () -> Unit,
    colorState: MutableState<String>,
) {
    c.w(
        "POST",
        "/api/household/children",
        J.obj(
            "display_name" to n,
            "color" to colorState.value,
        ),
    )
    onDismiss()
    c.note("Added $n")
}
