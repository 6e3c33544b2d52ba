package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MemLbl(t: String) {
    Text(t, color = LocalPalette.current.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun MemField(v: String, on: (String) -> Unit, label: String, tag: String, ph: String) {
    // Longer input, such as a paste, is cut to its first 120 characters rather than rejected, so
    // onValueChange never passes on more than that.
    OutlinedTextField(
        value = v,
        // Input is capped at 120 characters.
        onValueChange = { on(it.take(120)) },
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        placeholder = { Text(ph) },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        singleLine = true,
        shape = Chamfer6,
        colors = tfColors(),
    )
}

@Composable
private fun MemBox(shown: String, tag: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    // Modifier order matters: clip comes before background so the fill follows the Chamfer6 shape
    // and the ripple stays inside it, and clickable comes before padding so the padded edge is
    // tappable too.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(Chamfer6)
            .background(p.card)
            .border(1.dp, p.line, Chamfer6)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp)
            .testTag(tag),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Long values stay on one line and end in an ellipsis, so the box keeps its 48dp minimum
        // height.
        Text(shown, color = p.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
