package com.obbetro.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A summary row: label on the left, value on the right. [neg] renders the value
 * in the warn colour; [total] renders a heavier, larger final line. [note] is
 * an optional small line under the value. [tag] is applied as a test tag to the whole row.
 * The label takes the remaining width, so a long label wraps in its own space.
 */
@Composable
@Suppress(
    "EffectKeys",
    "UnusedParameter",
    "BracesOnIfStatements",
    "BracesOnWhenStatements",
    "MagicNumber",
    "MaxLineLength",
    "NestedBlockDepth",
    "ReturnCount",
    "MaxLineLength",
    "MaxLineLength"
)
internal fun CrewSum(
    label: String,
    value: String,
    neg: Boolean = false,
    tag: String? = null,
    total: Boolean = false,
    note: String? = null,
) {
    val p = LocalPalette.current
    // A null tag leaves the modifier unchanged, so the row gets no test tag.
    Column(
        Modifier.fillMaxWidth().then(if (tag != null) Modifier.testTag(tag) else Modifier),
    ) {
        // A total line gets a heavier rule above it; other lines get a light rule below.
        if (total) HorizontalDivider(thickness = 2.dp, color = p.line)
        // Bottom alignment lines the label up with the bottom of the value column, which is the
        // note line when a note is present.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Weight 1 gives the label whatever width the value column leaves, and the end padding
            // keeps a 10dp gap from the value.
            Text(
                label,
                modifier = Modifier.weight(1f).padding(end = 10.dp),
                color = if (total) p.text else p.muted,
                fontWeight = if (total) FontWeight.Bold else FontWeight.Normal,
            )
            Column(horizontalAlignment = Alignment.End) {
                // A total value stays on one unwrapped line and is clipped if too wide. Other
                // values may wrap to any number of lines.
                Text(
                    value,
                    color = if (neg) p.warn else p.text,
                    fontSize = if (total) 24.sp else 20.sp,
                    fontWeight = if (total) FontWeight.Black else FontWeight.Bold,
                    maxLines = if (total) 1 else Int.MAX_VALUE,
                    softWrap = !total,
                )
                // The note always uses the warn colour, whatever [neg] is.
                if (note != null) {
                    Text(note, color = p.warn, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        if (!total) HorizontalDivider(thickness = 1.dp, color = p.line)
    }
}
