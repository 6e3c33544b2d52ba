/*
 * Shows an alert dialog that lists the hidden lists passed in. Each row shows a list's name and a
 * button that hands that list's map back through onShow. Both the Close button and a dismiss
 * request call onDismiss. Rows take their look from the Design loop flag, and the private S object
 * supplies the two button labels.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbetro.shared.s

/**
 * Clicking a row's button only reports the list, and taking it out of lists is left to the caller.
 * An empty list gives a dialog with just the title and Close.
 */
@Composable
fun HiddenDialog(
    lists: List<Map<String, Any?>>,
    onDismiss: () -> Unit,
    onShow: (Map<String, Any?>) -> Unit,
) {
    val p = LocalPalette.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { DlgBtn(onClick = onDismiss, primary = true) { Text(S.close) } },
        title = { Text("Hidden Lists", color = p.text) },
        text = {
            Column {
                // Read once before the rows, so every row shares one style. With it on, rows use 4
                // dp vertical padding instead of 6 dp, plus the stripe styling.
                val loop = Design.loop.value
                lists.forEach { l ->
                    Row(Modifier.fillMaxWidth().padding(vertical = if (loop) 4.dp else 6.dp)
                        // Loop style: clipped, tinted row with a left colour stripe
                        // taken from the list's colour (accent if it can't be parsed).
                        .then(
                            if (loop) Modifier
                                .clip(LoopShapes.row)
                                .background(p.text.copy(alpha = 0.05f))
                                .leftStripe(
                                    runCatching { hex(l["color"].s() ?: "") }
                                        .getOrDefault(p.accent)
                                )
                                .padding(start = 12.dp + Design.STRIPE, top = 6.dp, end = 6.dp, bottom = 6.dp)
                            else Modifier
                        ),
                        verticalAlignment = Alignment.CenterVertically) {
                        // A map with no name key shows the text null, because toString is called
                        // on the nullable value.
                        Text(l["name"].toString(), color = p.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // Stable test tag for the unhide button on each row.
                        DlgBtn(onClick = { onShow(l) }, modifier = Modifier.testTag("unhide"), primary = true) { Text(S.unhide) }
                    }
                }
            }
        },
    )
}

/** The Hidden Lists dialog's button labels. */
private object S {
    const val close = "Close"
    const val unhide = "Show on Home"
}
