package com.obbetro.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer
import com.obbetro.app.Vault
import com.obbetro.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isUnlocked(state: MutableState<Boolean>): Boolean = state.value

fun setUnlocked(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

fun setBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun currentQuery(state: MutableState<String>): String = state.value

fun currentText(state: MutableState<String>): String = state.value

private fun currentVList(state: MutableState<Vault.VList?>): Vault.VList? = state.value

private fun currentEntries(state: MutableState<List<Vault.Entry>>): List<Vault.Entry> = state.value

private fun isRevealed(state: MutableState<Boolean>): Boolean = state.value

fun setRevealed(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/** The error text of an [Api.HttpError]; otherwise the exception's message,
 * or a fallback line when there is none. */
fun failText(e: Exception): String {
    // For any exception that isn't an HttpError, the safe cast gives null, so body is null as
    // well.
    val he = e as? Api.HttpError
    val body = he?.error
    // A non-null error body from an HttpError wins even when the exception also has a message. Any
    // other exception falls back to its message, then to the fixed line.
    return body ?: (e.message ?: "Couldn't Open the Vault")
}

// ---------------------------------------------------------------------------
// Top-bar navigation: back, lock
// ---------------------------------------------------------------------------

private fun topBarBack(
    onBack: () -> Unit,
    vList: MutableState<Vault.VList?>,
    entries: MutableState<List<Vault.Entry>>,
) {
    // Inside a vlist -> pop to the list of lists; else leave the screen.
    if (currentVList(vList) != null) {
        // The entries are reset along with the vlist so that the list of lists never shows entries
        // left from the vlist just closed.
        vList.value = null
        entries.value = emptyList()
    } else {
        onBack()
    }
}

@Composable
private fun topBarLock(
    scope: kotlinx.coroutines.CoroutineScope,
    vault: Vault,
    unlocked: MutableState<Boolean>,
    entries: MutableState<List<Vault.Entry>>,
) {
    // The lock action is only offered while the vault is unlocked.
    if (isUnlocked(unlocked)) {
        SqIcon(
            icon = Icons.Filled.Lock,
            contentDescription = "Lock",
            onClick = { scope.launch { lockVault(vault, unlocked, entries) } },
        )
    }
}

// Locks the vault again and clears what was shown.
private suspend fun lockVault(
    vault: Vault,
    unlocked: MutableState<Boolean>,
    entries: MutableState<List<Vault.Entry>>,
) {
    // The vault is locked before the UI state changes. If lock() throws, the flag stays true and
    // the entries stay on screen, so the UI never shows a locked state that the vault doesn't
    // have.
    vault.lock()
    setUnlocked(unlocked, false)
    // The entries are cleared together with the flag so that values listed while unlocked don't
    // stay visible after locking.
    entries.value = emptyList()
}

// ---------------------------------------------------------------------------
// Copy-on-tap helper
// ---------------------------------------------------------------------------

private fun copyEntry(
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    e: Vault.Entry,
    vault: Vault,
) {
    clipboard.setText(AnnotatedString(e.value))
    // Copying counts as a use, so lastUse is set to the current time in milliseconds since the
    // epoch.
    vault.lastUse = System.currentTimeMillis()
}

// ---------------------------------------------------------------------------
// App lock screen
// ---------------------------------------------------------------------------

@Composable
fun AppLockScreen(unlock: () -> Unit) {
    val pal = LocalPalette.current
    BackHandler(enabled = true) {
        // Swallow back while the lock screen is up; require unlock action.
    }
    // Keyed on Unit, so unlock() runs once when the screen enters composition and not on
    // recompositions. Later attempts go through the button.
    LaunchedEffect(Unit) { unlock() }
    // The clickable with no indication takes every tap on the screen without visual feedback, so
    // taps don't reach the UI underneath.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = pal.bgBrush)
            .clickable(interactionSource = null, indication = null, onClick = {})
            .systemBarsPadding()
            .padding(32.dp)
            .testTag("applock"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = pal.accent,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "ObbeTro is Locked",
            color = pal.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(24.dp))
        GradButton(
            label = "Unlock",
            icon = Icons.Filled.Fingerprint,
            modifier = Modifier.testTag("applock-unlock"),
            onClick = unlock,
        )
    }
}

private fun updateSheetProgress(state: State<Float>): Float = state.value

private fun currentDiscardAction(state: State<() -> Unit>): () -> Unit = state.value

private fun setDialogName(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setQuickAddText(state: MutableState<String>, s: String) {
    state.value = s
}

fun setQuickAddTime(state: MutableState<Long?>, l: Long?) {
    state.value = l
}

fun setLockGateInput(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setLockGateMessage(state: MutableState<String>, s: String) {
    state.value = s
}

fun setLockGateData(state: MutableState<Map<String, Any?>>, map: Map<String, Any?>) {
    state.value = map
}

fun setCurrentQuery(state: MutableState<String>, s: String) {
    state.value = s
}

fun setCurrentText(state: MutableState<String>, s: String) {
    state.value = s
}
