/*
 * Draws one material's card body from the map m. The name takes the spare row width ahead of the
 * formatted total. The edit button and its click handler exist only while write is true. The line
 * below drops any null part before joining the rest with " · ".
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_
import com.obbetro.shared.s

// Body of one material card: name and total (plus an edit button when writable),
// followed by a muted line of detail, note and date.
internal class CrewMaterialCardContent(
    private val detail: String?,
    private val m: Obj,
    private val p: Palette,
    private val money: (Long) -> String,
    private val write: Boolean,
    private val show: (CrewDlg) -> Unit,
) {
    @Composable
    fun ColumnScope.Render() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                m["name"].toString(),
                Modifier.weight(1f),
                color = p.text,
                fontWeight = FontWeight.Bold,
            )
            // When long_ yields null, the total is formatted as money(0).
            Text(money(m["total"].long_() ?: 0L), color = p.text, fontWeight = FontWeight.Bold)
            if (write) {
                // Remember keeps one click handler across recompositions and rebuilds it only when
                // show or m changes.
                val onEdit = remember(show, m) { CrewMaterialOpen(show, m) }
                TextButton(onClick = onEdit, modifier = Modifier.testTag("crew-editmat")) {
                    // CrewMaterialEditLabel(p) yields a function that is applied to the button's
                    // content scope to draw the label.
                    CrewMaterialEditLabel(p)(this)
                }
            }
        }
        // Example: with detail and note null and a date present, the line shows only the formatted
        // date, with no separator.
        Text(
            listOfNotNull(detail, m["note"].s(), CrewMath.fmt(m["date"].s())).joinToString(" · "),
            color = p.muted,
            fontSize = 12.sp,
        )
    }
}
