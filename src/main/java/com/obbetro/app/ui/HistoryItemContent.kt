/*
 * Draws the row as an AtCard whose identity is the last millisecond of its hour. That value is
 * compared with the shared sel state to choose both the highlighted stroke and whether the preview
 * block appears. Tapping the card hands the same value to HistoryDayPick together with onPick and
 * sel. Both buttons pass it to onRestore.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long
import com.obbetro.shared.truthy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One hour-group row of the History list. When the row's hour is selected it also shows the
 * snapshot [preview] of that hour with `Restore` / `As a Copy`, which call [onRestore].
 */
class HistoryItemContent(
    private val items: List<Map<String, Any?>>,
    private val palette: Palette,
    private val onPick: (Long) -> Unit,
    private val sel: MutableState<Long?>,
    private val preview: Map<String, Any?>?,
    private val onRestore: (startT: Long, asCopy: Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val x = items[i]
        // Uses t, then at, then 0, the same fallback HistoryRecencyComparator sorts by.
        val t = long(x["t"]) ?: long(x["at"]) ?: 0L
        // 3600000 ms is one hour, so end is the hour's last millisecond: t = 7200000 gives
        // 10799999.
        val end = t + 3600000L - 1L
        val selected = sel.value == end
        // The click handler is remembered per end and onPick, so it is rebuilt only when either of
        // them changes.
        AtCard(stroke = if (selected) palette.tick else null, onClick = remember(end, onPick) { HistoryDayPick(end, onPick, sel) }) {
            Row(verticalAlignment = Alignment.Top) {
                // Formatted in the device's default time zone.
                val day = SimpleDateFormat("EEE d MMM \u00b7 h a", Locale.US).format(Date(t))
                Text(day, Modifier.weight(1f), color = palette.text, fontWeight = FontWeight.Bold)
                Caps("${long(x["n"]) ?: long(x["changes"]) ?: 0L} Changes")
            }
            // When selected, the row also shows the snapshot of that hour and Restore / As a Copy.
            if (sel.value == end && preview != null) {
                val showItems = jobjs(preview["items"])
                Text("${showItems.size} Items Then", color = palette.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                // Lists at most 12 entries, while the count above covers all of them.
                for (s in showItems.take(12)) {
                    val mark = if (truthy(s["checked"])) "\u2713 " else "\u2022 "
                    Text(mark + s["text"], color = palette.text, fontSize = 14.sp)
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    GradButton("Restore", Modifier.weight(1f), action = remember(onRestore, end) { HistoryRestoreAction(onRestore, end) })
                    // Passes asCopy = true with the same end value that Restore uses.
                    OutlineButton("As a Copy", Modifier.weight(1f), action = remember(onRestore, end) { { onRestore(end, true) } })
                }
            }
        }
    }
}
