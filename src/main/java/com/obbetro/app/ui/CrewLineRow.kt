/*
 * Renders one crew ledger entry, held as a loosely typed map, as a single card row. The entry's
 * kind string sets the label, colour and amount sign together, and any value other than "bonus" or
 * "deduction" is shown as an advance. The helpers s, long and truthy read the map's values, W
 * supplies the worker name, and money formats the amount. The write flag decides whether the edit
 * button appears, and that button only calls onEdit.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long
import com.obbetro.shared.s
import com.obbetro.shared.truthy

// One crew line: kind, worker name, date/note/status details, signed amount and an optional edit button.
@Composable
internal fun CrewLineRow(
    l: Map<String, Any?>,
    W: Map<Long, Map<String, Any?>>,
    write: Boolean,
    money: (Long) -> String,
    onEdit: () -> Unit,
) {
    val P = LocalPalette.current
    // A missing kind becomes the string "null", which falls into every else branch: warn colour,
    // the "Advance" label and a minus sign.
    val kind = l["kind"].toString()
    Row(
        Modifier.fillMaxWidth().clip(Chamfer6)
            .background(P.card).border(1.dp, P.line, Chamfer6).padding(10.dp)
            .testTag("crew-line"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Caps(
            crewKind(kind),
            color = when (kind) { "bonus" -> P.ok; "deduction" -> P.danger; else -> P.warn },
        )
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            // The name is looked up in W by worker_id, and an unknown worker or one with no name
            // shows "?".
            Text(
                W[long(l["worker_id"])]?.get("name")?.toString() ?: "?",
                color = P.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
            // Null parts are dropped and a blank note is skipped, so the " · " separator never
            // surrounds an empty item.
            Text(
                listOfNotNull(
                    CrewMath.fmt(s(l["date"])),
                    s(l["note"])?.takeIf { it.isNotBlank() },
                    if (kind == "advance" && l["job_id"] == null) "Carried Forward" else null,
                    if (truthy(l["paid"])) "Paid" else null,
                ).joinToString(" · "),
                color = P.muted, fontSize = 12.sp,
            )
        }
        // Only bonuses get "+"; deductions, advances and unknown kinds all get the "−" minus
        // character, not a hyphen.
        val sign = if (kind == "bonus") "+" else "−"
        // When long yields null for cents, the amount is formatted as 0.
        Text("$sign${money(long(l["cents"]) ?: 0L)}", color = P.text, fontWeight = FontWeight.Bold)
        if (write) TextButton(onClick = onEdit, modifier = Modifier.testTag("crew-editline")) {
            Text("Edit", color = P.accent)
        }
    }
}

/**
 * Uses the same fallback as the colour choice, so an unrecognised kind is labelled "Advance".
 */
internal fun crewKind(k: String) = when (k) { "bonus" -> "Bonus"; "deduction" -> "Deduction"; else -> "Advance" }
