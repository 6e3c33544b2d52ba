/*
 * Holds building blocks for picker sheets and a name dialog: the watchlist provider names, a
 * sealed kind of modal, a hover zoom modifier, and name field helpers. Name input is passed
 * through TitleCase.live on each edit, and both the Done action and the submit helper hand back
 * trimmed, non-empty text only.
 */
package com.obbetro.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.input.KeyboardType
import com.obbetro.shared.TitleCase

/** Provider services offered by the watchlist picker. */
private val WatchlistServices = listOf("Letterboxd", "TMDB", "SIMKL", "Steam", "IMDb", "TrailerAddict")

/** Which picker modal is open. */
sealed interface SheetKind {
    // Region is the only modal kind declared here.
    data object Region : SheetKind
}

@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.hoverScale(scale: Float = 1.03f): Modifier = composed {
    // The composed block gives each element that uses the modifier its own remembered hover flag.
    var hovered by remember { mutableStateOf(false) }
    // The scale animates toward the given value while hovered and back to 1 on exit, so the
    // default 1.03 grows the element by 3%.
    val s by animateFloatAsState(if (hovered) scale else 1f, label = "hoverScale")
    this
        .onPointerEvent(PointerEventType.Enter) { hovered = true }
        .onPointerEvent(PointerEventType.Exit) { hovered = false }
        .scale(s)
}

@Composable
private fun NameDialogText(s: String, palette: Palette) {
    Text(s, color = palette.text)
}

@Composable
private fun NameDialogField(state: MutableState<String>, s: String, function: (String) -> Unit) {
    Field(
        state.value,
        { state.value = TitleCase.live(state.value, it) },
        s,
        KeyboardType.Text,
        "name",
        onDone = { if (state.value.isNotBlank()) function(state.value.trim()) },
    )
}

/**
 * Trimming first means "  Ann " submits "Ann", while whitespace alone triggers no callback.
 */
private fun nameDialogSubmit(function: (String) -> Unit, state: MutableState<String>) {
    val t = state.value.trim()
    if (t.isNotEmpty()) function(t)
}
