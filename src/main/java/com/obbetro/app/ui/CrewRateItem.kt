/*
 * Renders one rate row in a lazy list. It shows the amount with its per-hour or per-day suffix and
 * a label for when the rate starts. When canWrite is true it also shows a Fix button, which hands
 * show, the worker map w and this rate r to a ShowRateDialog.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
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

internal class CrewRateItem(
    private val items: List<Map<String, Any?>>,
    private val money: (Long, String?) -> Any?,
    private val p: Palette,
    private val rs: List<Map<String, Any?>>,
    private val canWrite: Boolean,
    private val show: (CrewDlg) -> Unit,
    private val w: Map<String, Any?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
                val r = items[i]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only a per value equal to hour gives /h. Any other value, null included,
                    // gives /day, and money is called with no currency.
                    Text("${money(long_(r["cents"]) ?: 0L, null)}${if (r["per"] == "hour") "/h" else "/day"}", color = p.text, fontWeight = FontWeight.Bold)
                    Text(
                        if (r == rs.last()) "  First Rate" else "  From ${CrewMath.fmt(s(r["from_date"]))}, ${"${r["from_date"]}".take(4)}",
                        modifier = Modifier.weight(1f),
                        color = p.muted,
                        fontSize = 13.sp,
                    )
                    if (canWrite) {
                        // Keyed on show, w and r, remember keeps the same click handler until one
                        // of them changes.
                        TextButton(onClick = remember(show, w, r) { ShowRateDialog(show, w, r) }, modifier = Modifier.testTag("crew-fixrate")) {
                            Text("Fix", color = p.accent)
                        }
                    }
                }
    }
}
