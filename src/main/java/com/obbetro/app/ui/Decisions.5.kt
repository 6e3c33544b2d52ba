package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Person avatar — color + initial.
@Composable
private fun DAv(person: DecCore.Person, size: Int = 20) {
    // A missing color, or one that hex() fails on, falls back to the fixed default instead of
    // throwing out of composition.
    val c = person.color?.let { runCatching { hex(it) }.getOrNull() } ?: Color(0xFF5B6B95)
    // Trim first so leading spaces don't yield a blank initial; an empty or all-space name shows
    // "?".
    val initial = person.name.trim().take(1).uppercase().ifEmpty { "?" }
    // Screen readers get the full name, since only the initial is drawn.
    Box(
        Modifier
            .size(size.dp)
            .clip(Design.circle(chamfer6))
            .background(c)
            .semantics { contentDescription = person.name },
        contentAlignment = Alignment.Center
    ) {
        // Text scales with the avatar: the default 20 gives 11sp text on a 12sp line.
        Text(
            initial, color = Color.White, fontSize = (size * 0.55f).sp,
            fontWeight = FontWeight.ExtraBold, lineHeight = (size * 0.6f).sp
        )
    }
}

@Composable
private fun SecHead(title: String, tag: String) {
    val P = LocalPalette.current
    Text(
        title,
        modifier = Modifier
            .padding(top = 6.dp)
            .testTag(tag),
        color = P.text,
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

@Composable
private fun DLbl(text: String, tag: String? = null) {
    val P = LocalPalette.current
    Text(
        text,
        modifier = if (tag != null) Modifier.testTag(tag) else Modifier,
        color = P.muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun DEmpty(head: String, sub: String, tag: String) {
    AtCard(Modifier.testTag(tag)) {
        Column(Modifier.padding(14.dp)) {
            Text(head, color = LocalPalette.current.text, fontWeight = FontWeight.Bold)
            Text(sub, color = LocalPalette.current.muted, fontSize = 13.sp)
        }
    }
}
