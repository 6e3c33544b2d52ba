package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Labelled row with minus and plus buttons; the value stays within [min]..[max]. */
@Composable
fun RpStepper(
    label: String,
    v: Int,
    min: Int,
    max: Int,
    tag: String,
    on: (Int) -> Unit,
) {
    val t = localPalette.current
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag(tag),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the label all spare width, which pushes the buttons to the end of the
        // row.
        Text(
            label,
            color = t.text,
            modifier = Modifier.weight(1f),
        )
        // At min the tap still calls on with min, so callers get a callback even when the value
        // does not change.
        IconButton(
            onClick = { on(kotlin.math.max(min, v - 1)) },
            modifier = Modifier.testTag("$tag-minus"),
        ) {
            Icon(Icons.Outlined.Remove, "Fewer $label", tint = t.text)
        }
        // The 28dp minimum width keeps the buttons from moving when the value goes from one digit
        // to two.
        Text(
            "$v",
            color = t.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.widthIn(min = 28.dp),
        )
        // Only the stepped value is clamped: a v of 12 with max 10 gives 10 on plus, not 13.
        IconButton(
            onClick = { on(kotlin.math.min(max, v + 1)) },
            modifier = Modifier.testTag("$tag-plus"),
        ) {
            Icon(Icons.Outlined.Add, "More $label", tint = t.text)
        }
    }
}

@Composable
private fun DateBtn(
    label: String,
    v: String,
    tag: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        RpLbl(label)
        // An empty v means no day is picked, so RP.dlabel only ever gets a non-empty value.
        RowBtn(
            if (v.isEmpty()) "Pick a Day" else RP.dlabel(v),
            tag = tag,
            modifier = Modifier.fillMaxWidth(),
            onClick = onClick,
        )
    }
}
