package com.obbetro.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Home with no lists at all. */
@Composable
fun HomeEmpty() = Empty(ListMessages.EMPTY)

/** A day heading on Today ("Earlier", "Today"). */
@Composable
fun TodayH2(text: String) = SectionHead(text)

/** Today's empty state: a muted icon above a message, tagged [tag]. */
@Composable
fun TodayEmpty(icon: ImageVector, text: String, tag: String) {
    val palette = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(vertical = 40.dp, horizontal = 16.dp).testTag(tag), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, Modifier.size(40.dp), tint = palette.muted)
        Spacer(Modifier.height(10.dp))
        Text(text, color = palette.muted, textAlign = TextAlign.Center)
    }
}

/** Muted small print in the vault screens. */
@Composable
fun VMuted(text: String) = Text(text, color = LocalPalette.current.muted, fontSize = 13.sp)
