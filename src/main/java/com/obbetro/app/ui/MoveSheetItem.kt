/*
 * Draws one row of the move-target list. The lazy list passes in a row index, and the row reads
 * its map from items. The row shows the kind icon tinted by listColor and the name. It adds a
 * member badge for shared lists, a pin when the id is in pinned, and the open count when one is
 * present. The busy state is shared with the caller: a tap sets it before onPick runs, which
 * disables every row that reads the same state.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.s

// One row of the move-target list: kind icon, name, shared-members badge,
// pin marker and open count. Tapping picks the row unless a move is running.
internal class MoveSheetItem(
    private val items: List<Map<String, Any?>>,
    private val palette: Palette,
    private val onPick: (Map<String, Any?>) -> Unit,
    private val busy: MutableState<kotlin.Boolean>,
    private val pinned: Set<Long>,
) {
    /**
     * Only index is read, and it must lie within items, because items[index] throws for any other
     * value.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: kotlin.Int) {
        val row = items[index]
        // clip comes before background and border so that both follow Chamfer6. clickable comes
        // before padding so the whole row of at least 48dp takes taps and the padding only insets
        // the content. testTag is last, so it tags the entire row.
        val rowContainer =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(Chamfer6)
                .background(palette.card)
                .border(1.dp, palette.line, Chamfer6)
                .clickable(enabled = !busy.value) {
                    // busy is set before onPick, so a second tap finds every row disabled while
                    // the move runs. onPick receives the raw row map.
                    busy.value = true
                    onPick(row)
                }
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .testTag("moveto")
        Row(
            rowContainer,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                mvKindIcon(s(row["kind"])),
                null,
                Modifier.size(20.dp),
                tint = listColor(row, palette),
            )
            Text(
                "${row["name"]}",
                Modifier.weight(1f),
                color = palette.text,
                fontWeight = FontWeight.SemiBold,
            )
            // The badge appears only when MoveRules.shared holds, which means the members array
            // has more than one entry.
            if (MoveRules.shared(row)) {
                Row(
                    Modifier
                        .heightIn(min = 22.dp)
                        .clip(Chamfer6)
                        .border(1.dp, palette.line, Chamfer6)
                        .padding(horizontal = 6.dp)
                        .semantics(mergeDescendants = false) {
                            // The count is read inside the semantics block so a screen reader
                            // hears, for example, "Shared with 3 members" instead of the bare
                            // number drawn below.
                            val members = a(row["members"])?.size ?: 0
                            contentDescription = "Shared with $members member${if (members == 1) "" else "s"}" },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.Group,
                        null,
                        Modifier.size(16.dp),
                        tint = palette.muted,
                    )
                    Spacer(Modifier.width(3.dp))
                    // This is the same count as the spoken label. Because the badge shows only for
                    // shared lists, the number is at least 2 here.
                    val size = a(row["members"])?.size ?: 0
                    Text(
                        size.toString(),
                        color = palette.muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // A missing or unreadable id falls back to -1, so such a row shows no pin unless -1 is
            // itself in pinned.
            if ((long_(row["id"]) ?: -1L) in pinned) {
                Icon(
                    Icons.Filled.PushPin,
                    "Pinned",
                    Modifier
                        .size(14.dp)
                        .alpha(0.7f),
                    tint = palette.text,
                )
            }
            // Any value is turned into text and cut at the first '.', so 3 and 3.0 both show as
            // "3". A missing or null open shows no count at all.
            row["open"]?.let { open ->
                val s = open.toString().substringBefore('.')
                Text(
                    s,
                    Modifier
                        .widthIn(min = 28.dp)
                        .semantics {
                            // The singular is used only for the exact text "1", giving "1 open
                            // session" but "0 open sessions" and "12 open sessions".
                            contentDescription = if (s == "1") "$s open session" else "$s open sessions"
                        },
                    color = palette.muted,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
