package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.obbetro.app.update.UpdateState
import kotlinx.coroutines.delay

// Small labelled pill shown while an update check runs, succeeds or fails;
// finished stages fall back to idle after a short delay.
@Composable
fun UpdatePill(stage: String, modifier: Modifier) {
    val p = LocalPalette.current
    // Keyed on stage, so a new stage cancels the pending reset; only a stage that stays finished
    // for 2.5 seconds is set back to idle in shared UpdateState.
    LaunchedEffect(stage) {
        if (stage == "uptodate" || stage == "failed") {
            delay(2500)
            UpdateState.stage.value = "idle"
        }
    }
    // Any other stage, idle included, yields null and returns before drawing anything; a failure
    // shows the stored error, or generic text when empty.
    val txt = when (stage) {
        "checking" -> "Checking for Updates…"
        "uptodate" -> "You're Up to Date · 2.0.69"
        "failed" -> UpdateState.error.value.ifEmpty { "Update Failed" }
        else -> null
    } ?: return
    Box(
        modifier
            .clip(chamfer6)
            .background(p.card)
            .border(1.dp, p.line, chamfer6)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag("updpill"),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(txt, color = p.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

private val KeepOpen = DialogProperties(dismissOnClickOutside = false)
