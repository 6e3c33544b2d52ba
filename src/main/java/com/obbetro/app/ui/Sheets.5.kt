package com.obbetro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

// ── Shared dialog scaffolding ──────────────────────────────────────────
// Dialog properties that keep the dialog open on a tap outside it.
val KeepOpen = DialogProperties(dismissOnClickOutside = false)

/**
 * Wraps a dialog's dismiss: when [dirty] is true, dismissing first asks "Discard Changes?" with
 * explicit Discard / Keep Editing buttons instead of closing; otherwise it calls [close] directly.
 * Returns the wrapped dismiss to use as the dialog's onDismissRequest.
 */
@Composable
internal fun discardGuard(dirty: Boolean, close: () -> Unit): () -> Unit {
    val p = LocalPalette.current
    // Saveable, so an open "Discard Changes?" prompt survives configuration changes such as
    // rotation.
    val ask = rememberSaveable { mutableStateOf(false) }
    // rememberUpdatedState: the remembered lambdas always call the latest close, not the one
    // captured when they were first composed.
    val freshClose by rememberUpdatedState(close)
    if (ask.value) {
        // Back or an outside tap on this prompt only hides it and returns to editing; only Discard
        // closes.
        AlertDialog(
            onDismissRequest = { ask.value = false },
            modifier = Modifier.testTag("discarddlg"), danger = true,
            title = { Text("Discard Changes?", color = p.text) },
            text = { Text("You changed this. Close without saving?", color = p.muted) },
            confirmButton = {
                DangerBtn(onClick = { ask.value = false; freshClose() }, modifier = Modifier.testTag("discard")) { Text("Discard") }
            },
            dismissButton = {
                DlgBtn(onClick = { ask.value = false }, primary = true, modifier = Modifier.testTag("keepediting")) { Text("Keep Editing") }
            },
        )
    }
    // A new lambda is built on each composition, so it reads the latest dirty value.
    return { if (dirty) ask.value = true else freshClose() }
}

/** One-field rename/name dialog. Cancel/dismiss prompts to discard if the text changed. */
@Composable
internal fun NameDialog(title: String, label: String, initial: String = "", onDismiss: () -> Unit, ok: String = "Save", onOk: (String) -> Unit) {
    val p = LocalPalette.current
    // Typed text survives recreation; initial seeds it only on first composition.
    var v by rememberSaveable { mutableStateOf(initial) }
    // Whitespace-only edits do not count: "Foo " against "Foo" is clean, matching the trimmed
    // value passed to onOk.
    val guardedDismiss = discardGuard(v.trim() != initial.trim(), onDismiss)
    // Outside taps are ignored, so a back press or Cancel is the only way to close, and both go
    // through the guard.
    AlertDialog(
        onDismissRequest = guardedDismiss,
        title = { Text(title, fontWeight = FontWeight.Black, color = p.text, fontFamily = MonoFont, fontSize = 15.sp, letterSpacing = 1.sp) },
        text = { OutlinedTextField(v, { v = it }, singleLine = true, label = { Text(label, color = p.muted, fontFamily = MonoFont) },
            colors = TextFieldDefaults.colors(focusedTextColor = p.text, unfocusedTextColor = p.text, focusedContainerColor = p.insetBg, unfocusedContainerColor = p.insetBg, focusedIndicatorColor = p.red, unfocusedIndicatorColor = p.line, cursorColor = p.red),
            modifier = Modifier.fillMaxWidth()) },
        confirmButton = { DlgBtn(onClick = { onOk(v.trim()) }, primary = true) { Text(ok) } },
        dismissButton = { DlgBtn(onClick = guardedDismiss, primary = false) { Text("Cancel") } },
        properties = KeepOpen,
    )
}
