package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Selectable person button: avatar plus label, filled with the accent colour while selected.
@Composable
private fun WhoBtn(person: DecCore.Person, label: String, on: Boolean, enabled: Boolean, tag: String, onClick: () -> Unit) {
    val P = LocalPalette.current
    // Clip comes before background so the fill takes the chamfer6 shape. The border uses the same
    // shape, and while selected its colour matches the fill, so no separate outline shows. When
    // disabled the colours stay the same; only clicks are blocked.
    Row(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(chamfer6)
            .background(if (on) P.accentFill else P.card)
            .border(1.dp, if (on) P.accentFill else P.line, chamfer6)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { selected = on }
            .testTag(tag)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DAv(person)
        // The text colour follows selection so the label stays readable on the accent fill.
        Text(label, color = if (on) P.onAccentFill else P.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

// Reports the result of sending: on error restores the state and shows the error, otherwise confirms.
private fun questionSendResult(trip: String, ctx: Ctx, st: MutableState<String>, err: String?) {
    // A null err counts as success.
    if (err != null) {
        updateQuestionState(st, trip)
        ctx.toast(err)
    } else {
        ctx.note("Sent")
    }
}
