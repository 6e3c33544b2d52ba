package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card body of a question row: open/decided mark, the question text, either the decision
// (answer, who decided, weight, agreeing peers) or the question's chips, and the decide button.
@Composable
private fun ColumnScope.qRowBody(
    q: DecCore.Q, color: Color, canDecide: Boolean, onDecide: () -> Unit,
    palette: Palette, nameOf: (Long) -> String, chipContent: @Composable (Long) -> Unit,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // mark
        Text(
            if (DecCore.isOpen(q)) "?" else "✓",
            color = color,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // Weight 1 lets the text column take the width left between the mark and the button.
        Column(modifier = Modifier.weight(1f)) {
            Text(q.text, color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Reading the decision into a local lets the null check below smart-cast it for the
            // whole branch.
            val dec = q.decision
            // A question that is closed but has no decision falls through to the chips branch, the
            // same as an open one.
            if (!DecCore.isOpen(q) && dec != null) {
                // The tag carries the question id so each row's answer can be found on its own.
                Text(
                    dec.a,
                    color = palette.text,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 2.dp).testTag("dec-ans-${q.id}"),
                )
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DChip("✓ Decided", palette.ok)
                    Text("${nameOf(dec.by)} · ${DecCore.fmtW(dec.w)}", color = palette.muted, fontSize = 12.sp)
                    // Peers who agreed with the decision, only when more than one did.
                    if (dec.agreed.size > 1) {
                        Text("· Agreed", color = palette.muted, fontSize = 12.sp)
                        for (id in dec.agreed) {
                            chipContent(id)
                        }
                    }
                }
            } else {
                Chips(q, nameOf, chipContent)
            }
        }
        // The button shows only for open questions the caller allows to decide, so other rows have
        // no trailing control.
        if (DecCore.isOpen(q) && canDecide) {
            RowBtn("✓ Decided", tag = "dec-decbtn-${q.id}") { onDecide() }
        }
    }
}
