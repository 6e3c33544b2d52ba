/*
 * Builds a themed dialog whose colors come from the current palette and whose caller-supplied body
 * fills a scrolling column. The confirm and dismiss buttons each appear only when their label is
 * non-null. Test tags mark the body, the confirm button and the cancel button.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Styled dialog with a bold title, a scrollable body, an optional confirm button
 * (tinted as danger or accent) and an optional dismiss button preceded by [extra].
 */
@Composable
internal fun CrewAsk(title: String, onDismiss: () -> Unit, ok: String?, danger: Boolean = false,
            dismiss: String? = "Cancel", onOk: () -> Unit = {}, extra: (@Composable RowScope.() -> Unit)? = null,
            body: @Composable ColumnScope.() -> Unit) {
    // The palette is read once here and captured by the title and confirm slots below.
    val t = LocalPalette.current
    // Dismiss requests from the dialog itself and the dismiss button both call onDismiss, so
    // callers handle closing in one place.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = t.text, fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()).testTag("crew-dialog"), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start, content = body)
        },
        confirmButton = { if (ok != null) DlgBtn(onClick = onOk, modifier = Modifier.testTag("crew-ok")) { Text(ok, color = if (danger) t.danger else t.accent, fontWeight = FontWeight.Bold) } },
        dismissButton = { Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // Calling extra with this gives it the RowScope receiver and places it before the
            // dismiss button.
            extra?.invoke(this)
            // A null dismiss label hides only this button, so extra still shows.
            if (dismiss != null) DlgBtn(onClick = onDismiss, modifier = Modifier.testTag("crew-cancel"), primary = false) { Text(dismiss) }
        } },
    )
}
