/*
 * Builds three small dialog pieces for adding and sorting items. MoveSorted lists move targets for
 * one item and reports the pick through a callback as a section id and name, or two nulls for the
 * inbox; it changes nothing itself. AddOptions and CountChip only show the Count-it flag they are
 * given and hand the flipped value, or an off request, back to the caller, which must keep that
 * flag and recompose them.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_

@Composable
fun MoveSorted(item: Map<String, Any?>,sections: List<Map<String, Any?>>,onDismiss: () -> Unit,onPick: (Long?, String?) -> Unit,) {
    val P = LocalPalette.current
    // The option ids and labels come from TypedAdd.moveOptions, so which sections appear, and in
    // what order, follows that function rather than the order of sections.
    val opts: List<Pair<Long?, String>> = TypedAdd.moveOptions(item, sections)
    // Tapping outside and Cancel both run onDismiss. A pick calls only onPick and does not close
    // the dialog, so closing after a move is up to the caller. The option column is capped at 380
    // dp and scrolls, so a long section list stays inside the dialog.
    AlertDialog(onDismissRequest = onDismiss, modifier = Modifier.testTag("sortmove"),title = {
        Text("Move \"${item["text"]}\" to\u2026", color = P.text)
    }, text = {
        Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()),verticalArrangement = Arrangement.spacedBy(8.dp),) {
            // The section name is looked up by id only when a button is tapped. If no entry in
            // sections has that id, the id is still passed on, with a null name.
            opts.forEach { (id, label) ->
                DlgBtn(onClick = {
                    val target: String? = sections.find { long_(it["id"]) == id }?.get("name")?.toString()
                    onPick(id, target)
                    }, modifier = Modifier.fillMaxWidth().testTag("sortmove-$id"),) { Text(label) }
            }
            // Picking this option moves the item out of any section.
            DlgBtn(onClick = { onPick(null, null) }, modifier = Modifier.fillMaxWidth().testTag("sortmove-none"),) { Text("Inbox (no section)") }
        }
    }, confirmButton = {
        DlgBtn(onClick = onDismiss) { Text("Cancel") }
    })
}

// Dialog with a single toggle option, "Count it".
@Composable
fun AddOptions(count: Boolean,onDismiss: () -> Unit,onCount: (Boolean) -> Unit,) {
    // count is read-only here. Tapping the row calls onCount with the opposite value, so the
    // border and the box only change once the caller passes the new value back in.
    val P = LocalPalette.current
    AlertDialog(onDismissRequest = onDismiss, modifier = Modifier.testTag("addopts"), title = {
        Text("Add Options", color = P.text)
    }, text = {
        val box = 4f   // chamfer size of the checkbox
        // The whole row is the tap target and toggles the option; it is announced as a switch.
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .clip(Chamfer6).background(P.card)
                .border(1.dp, if (count) P.accent else P.line, Chamfer6)
                .clickable(role = Role.Switch) { onCount(!count) }
                .semantics { contentDescription = "Count it" }
                .padding(12.dp)
                .testTag("countopt"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox is drawn by hand. When on, it is filled and bordered in the accent
            // colour; when off, it is card-coloured with a line-coloured border. It is clipped
            // with the same chamfer it is bordered with.
            Box(Modifier.size(22.dp).clip(Chamfer(box.dp))
                    .background(if (count) P.accent else P.card)
                    .border(2.dp, if (count) P.accent else P.line, Chamfer(box.dp)),
                contentAlignment = Alignment.Center) {
                // The tick is drawn only while count is true, matching the accent border on the
                // row.
                if (count) Text("\u2713", color = P.onAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Column {
                Text("Count it", color = P.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("Tick it as many times as you like, it keeps a number",
                    color = P.muted, fontSize = 13.sp)
            }
        }
    }, confirmButton = {
        DlgBtn(onClick = onDismiss) { Text("Done") }
    })
}

// Chip shown while "Count it" is on; tapping it turns the option off.
@Composable
internal fun CountChip(onOff: () -> Unit) {
    // Keeps no state of its own: it calls onOff and relies on the caller to stop showing the chip.
    val P = LocalPalette.current
    // "#" in accent followed by a muted "\u2715".
    Row(Modifier.height(30.dp).clip(Chamfer6)
            .border(1.dp, P.accent, Chamfer6)
            .clickable(onClickLabel = "Turn off Count it", onClick = onOff)
            .semantics { contentDescription = "Count it is on. Turn off Count it" }
            .padding(horizontal = 8.dp)
            .testTag("countchip"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only these two glyphs are visible; the spoken meaning comes from the content description
        // set on the row.
        Text("#", color = P.accent, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        Text("\u2715", color = P.muted, fontSize = 12.sp)
    }
}
