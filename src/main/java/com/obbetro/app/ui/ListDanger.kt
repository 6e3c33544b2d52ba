/*
 * Shows the confirmation dialog for permanently deleting a list, and the red DELETE button calls
 * onDelete only once the acknowledgement checkbox is ticked. Two local flags drive it: understand
 * holds the tick, and showGuard shows a warning after DELETE is pressed too early. Every change to
 * the tick clears that warning again. All wording comes from ListDangerRules, with the detail
 * paragraph chosen by the list's "kind" entry.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.obbetro.shared.s

// Two-step confirmation for deleting a list: DELETE only fires once the
// "I understand this can't be undone" box is ticked.
@Composable
internal fun DeleteListForever(list: Map<String, Any?>?, onDismiss: () -> Unit, onDelete: () -> Unit) {
    val p = LocalPalette.current
    // Both flags live in remember, so they start false each time the dialog enters composition and
    // are not kept between openings.
    var understand by remember { mutableStateOf(false) }
    var showGuard by remember { mutableStateOf(false) }
    AlertDialog(onDismiss, modifier = Modifier.testTag("delete-forever"), title = { Text(ListDangerRules.DELETE_TITLE) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(buildAnnotatedString {
                    append("This permanently deletes ")
                    // If list is null or has no "name", this bold span is empty and the sentence
                    // still reads around it.
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = p.text)) { append(list?.get("name")?.toString().orEmpty()) }
                    append(" for everyone.") }, color = p.text)
                // Any kind that ListDangerRules.what does not match, including null, gets its
                // generic paragraph.
                Text(ListDangerRules.what(s(list?.get("kind"))), color = p.muted)
                // The whole row toggles the tick, not just the box, and heightIn keeps it at least
                // 48dp tall so it is easy to tap.
                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .clickable { understand = !understand; showGuard = false }.testTag("del-ok"),
                    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = understand, onCheckedChange = { understand = it; showGuard = false },
                        colors = CheckboxDefaults.colors(checkedColor = p.accentFill, uncheckedColor = p.muted,
                            checkmarkColor = p.onAccentFill))
                    Text(ListDangerRules.UNDERSTAND, color = p.text)
                }
                // The warning only appears after an unticked DELETE press, and stays until the
                // tick changes.
                if (showGuard) Text(ListDangerRules.TICK_FIRST, color = p.danger)
            }
        },
        // Pressing DELETE without the box ticked only shows the guard line.
        confirmButton = { DangerBtn({ if (understand) onDelete() else showGuard = true }, Modifier.testTag("confirmdelete")) { Text("DELETE") } },
        dismissButton = { DlgBtn(onDismiss) { Text("CANCEL") } })
}
