/*
 * Draws the update prompts (a status pill, a "ready" banner and an install bottom sheet) and the
 * vault unlock flows: a gate in front of a locked list, the vault screen, a forgot-passcode dialog
 * and an app lock screen. Update status comes in as a stage string plus the shared UpdateState
 * progress. The unlock screens hold their UI state in remembered MutableState objects and hand
 * those objects to top-level helpers, so coroutines launched outside composition can flip busy,
 * error and passcode values. An unlock runs in this order: the passcode or fingerprint unlocks the
 * Vault, a one-time offer to save the fingerprint may follow, and done() then clears the typed
 * passcode and opens the list. Dialog dismissals can be wrapped by discardGuard, which asks before
 * dropping edited text.
 */
package com.obbetro.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.app.FragmentActivity
import com.obbetro.app.R
import com.obbetro.app.Vault
import com.obbetro.app.VaultOps
import com.obbetro.app.data.Api
import com.obbetro.app.update.UpdateInfo
import com.obbetro.app.update.UpdateState
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Small labelled pill shown while an update check runs, succeeds or fails;
// finished stages fall back to idle after a short delay.
@Composable
fun UpdatePill(stage: String, modifier: Modifier) {
    val p = LocalPalette.current
    // Keyed on stage, so a new stage cancels a pending reset. For example, a "checking" that
    // arrives one second after "failed" is not overwritten by the "idle" write that was due at 2.5
    // seconds.
    LaunchedEffect(stage) {
        if (stage == "uptodate" || stage == "failed") {
            delay(2500)
            // Writes the shared UpdateState stage rather than local state. Once "idle" comes back
            // in as the argument, the when below yields null and the pill draws nothing.
            UpdateState.stage.value = "idle"
        }
    }
    // Any stage other than the three listed ("idle" included) returns early with nothing drawn. A
    // "failed" stage with an empty error text shows "Update Failed".
    val txt = when (stage) {
        "checking" -> "Checking for Updates…"
        "uptodate" -> "You're Up to Date · 2.0.69"
        "failed" -> UpdateState.error.value.ifEmpty { "Update Failed" }
        else -> null
    } ?: return
    // Clip, background and border all use chamfer6, so the fill and the 1dp outline follow the
    // same cut corners.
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

/** "New version ready" banner. Tapping anywhere on it calls [onOpen]. */
@Composable
fun UpdateBanner(version: String, onOpen: () -> Unit) {
    val palette = LocalPalette.current
    // The two styles share the testTag "updbanner" and the click label, so tests and accessibility
    // find either one. In the loop style, clip comes before background and clickable, which keeps
    // the tint and the ripple inside LoopShapes.key. The start padding adds Design.STRIPE so the
    // icon clears the left stripe.
    if (Design.loop.value) {
        // Loop style: a clipped, bordered card tinted toward the accent, with a left stripe.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .clip(LoopShapes.key)
                .background(lerp(palette.card, palette.accent, 0.13f))
                .border(1.dp, palette.line, LoopShapes.key)
                .leftStripe(palette.accentFill)
                .clickable(onClickLabel = "See the Update") { onOpen() }
                .padding(start = 12.dp + Design.STRIPE, top = 6.dp, end = 8.dp, bottom = 6.dp)
                .testTag("updbanner"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.SystemUpdate,
                contentDescription = null,
                tint = palette.accent,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) takes the width left over, which pushes the Install pill to the end edge.
            Text(
                "Update Ready · obbetro $version",
                color = palette.text, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f)
            )
            // The Install pill has no click handler of its own; a tap on it lands on the Row's
            // clickable, which calls onOpen.
            Box(
                modifier = Modifier
                    .height(32.dp)
                    .clip(LoopShapes.pill)
                    .background(palette.accentFill)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "Install",
                    color = palette.onAccentFill, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    } else {
        // Flat style: a full-width brand-coloured row with ink-coloured content and no clip or
        // border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.brand)
                .clickable(onClickLabel = "See the Update") { onOpen() }
                .padding(horizontal = 16.dp, vertical = 9.dp)
                .testTag("updbanner"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.SystemUpdate, contentDescription = null, tint = palette.ink, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            Text(
                "Update Ready · obbetro $version",
                color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f)
            )
            // Like the loop style, "Install" is plain text; the whole row is the tap target.
            Text("Install", color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = palette.ink, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * Update sheet body: brand mark with the version/size line, a "What's New" card of up to six
 * [UpdateInfo.notes], then Install Now and an optional Later (hidden when the update is
 * required). While the status is "downloading", "verifying" or "installing" the buttons give
 * way to a status line and a progress bar (the download fraction while downloading, full
 * otherwise).
 */
@Composable
private fun ColumnScope.updateSheetContent(
    info: UpdateInfo,
    pal: Palette,
    status: String,
    progress: State<Float>,
    onInstall: () -> Unit,
    onLater: () -> Unit,
) {
    // The column scrolls so the notes and buttons stay reachable when the sheet is shorter than
    // its content.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 28.dp)
            .testTag("updsheet"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painterResource(if (pal.dark) R.drawable.brand_mark_night else R.drawable.brand_mark_day),
                "obbetro",
                Modifier.size(52.dp).testTag("updmark"),
            )
            Spacer(Modifier.width(14.dp))
            Column {
                Text("obbetro ${info.version} is ready", color = pal.text, fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold, lineHeight = 26.sp)
                // Size is in bytes, shown in MiB with one decimal. For example, 5_242_880 bytes
                // gives " · 5.0 MB", and a size of 0 or less drops the segment. format uses the
                // default locale, so the decimal mark follows the device settings.
                val sizeLabel = if (info.size > 0L) " · %.1f MB".format(info.size / 1_048_576.0) else ""
                Text("You have 2.0.69$sizeLabel · verified",
                    color = pal.muted, fontSize = 14.sp)
            }
        }
        // The "What's New" card and the gap above it are skipped entirely when there are no notes.
        if (info.notes.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Column(
                Modifier.fillMaxWidth()
                    .background(pal.card, Chamfer12)
                    .border(1.dp, pal.line, Chamfer12).padding(14.dp),
            ) {
                Caps("What's New")
                // At most six notes are shown; any beyond the sixth are silently left out.
                info.notes.take(6).forEach { note ->
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                        Text("•  ", color = pal.text)
                        Text(note, color = pal.text, fontSize = 14.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // Only these three statuses replace the buttons with progress. Any other status value
        // shows Install Now (and Later when allowed).
        when (status) {
            "verifying", "downloading", "installing" -> {
                Text(
                    when {
                        // The fraction becomes a whole percent by truncation: 0.427 shows 42% and
                        // 0.999 shows 99%.
                        status == "downloading" -> "Downloading… ${(progress.value * 100).toInt()}%"
                        status == "verifying" -> "Checking the Download…"
                        else -> "Installing…"
                    },
                    color = pal.text, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                // Determinate bar: the download fraction while downloading, full otherwise.
                LinearProgressIndicator(
                    progress = { if (status == "downloading") progress.value else 1f },
                    modifier = Modifier.fillMaxWidth(),
                    color = pal.tick,
                    trackColor = pal.line,
                )
            }
            else -> {
                // Install Now stays enabled here. Re-entry is prevented only because the caller
                // moves the status to one of the progress states.
                GradButton("Install Now", Modifier.testTag("installnow"), icon = Icons.Filled.Download,
                    onClick = onInstall)
                // A required update shows no Later button; the footer below also switches to the
                // syncing message.
                if (!info.required) {
                    Spacer(Modifier.height(10.dp))
                    OutlineButton("Later", Modifier.testTag("later"), icon = Icons.Outlined.Schedule,
                        onClick = onLater)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The footer text follows info.required, just as the Later button does.
        Text(
            if (info.required) "This version is needed to keep syncing."
            else "Later hides this for a day. The banner on Home stays until you update.",
            color = pal.muted, fontSize = 12.sp,
        )
    }
}

/**
 * The update sheet the shell mounts: [updateSheetContent] in a bottom sheet, with the download
 * progress from [UpdateState]. A required update can't be swiped or backed away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateSheet(i: UpdateInfo, stage: String, onInstall: () -> Unit, onLater: () -> Unit, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    // Collecting the shared progress here means only this sheet subscribes, and the progress bar
    // recomposes as the value moves.
    val progress = UpdateState.progress.collectAsState()
    // skipPartiallyExpanded opens the sheet at full height. confirmValueChange vetoes only one
    // move: going to Hidden when the update is required. With required = false every change is
    // allowed; with required = true a swipe down snaps back to Expanded.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !i.required || it != SheetValue.Hidden },
    )
    // Three guards keep a required update open: the dismiss callback is ignored, the back press is
    // turned off in properties, and the sheet state refuses Hidden.
    ModalBottomSheet(
        onDismissRequest = { if (!i.required) onDismiss() },
        sheetState = sheetState,
        shape = Design.sheet(RectangleShape),
        containerColor = p.bg2,
        properties = ModalBottomSheetProperties(shouldDismissOnBackPress = !i.required),
    ) {
        // The status string is passed through unchanged, so the sheet body decides between buttons
        // and progress.
        updateSheetContent(i, p, stage, progress, onInstall, onLater)
    }
}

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
    // The returned lambda is built fresh on every recomposition, so it always reads the current
    // dirty value. The confirm dialog is composed in the caller's composition, next to the
    // caller's own dialog.
    val p = LocalPalette.current
    // rememberSaveable keeps the "Discard Changes?" question open across configuration changes
    // such as rotation.
    val ask = rememberSaveable { mutableStateOf(false) }
    // rememberUpdatedState: the remembered lambdas always call the latest close, not the one
    // captured when they were first composed.
    val freshClose by rememberUpdatedState(close)
    // Both buttons and the dialog's own dismiss reset ask. Only Discard goes on to call close.
    if (ask.value) {
        AlertDialog(
            onDismissRequest = { ask.value = false },
            modifier = Modifier.testTag("discarddlg"), confirm = true,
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
    // Example from NameDialog: initial "Ann" edited to "Ann " still trims equal, so dirty is false
    // and the dialog closes at once; "Anna" sets ask and shows the question instead.
    return { if (dirty) ask.value = true else freshClose() }
}

/** One-field rename/name dialog. Cancel/dismiss prompts to discard if the text changed. */
@Composable
internal fun NameDialog(title: String, label: String, initial: String = "", onDismiss: () -> Unit, ok: String = "Save", onOk: (String) -> Unit) {
    val p = LocalPalette.current
    // Seeded from initial only on first composition; a later change to initial does not reset what
    // was typed.
    var v by rememberSaveable { mutableStateOf(initial) }
    // Trimmed comparison means edits that only add or remove surrounding spaces do not count as
    // changes.
    val guardedDismiss = discardGuard(v.trim() != initial.trim(), onDismiss)
    // KeepOpen stops outside taps from closing the dialog; back and Cancel both go through the
    // discard guard. Confirm hands over the trimmed text, which may be empty, and does not close
    // the dialog itself; that is left to onOk's caller.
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

/** Gate shown in front of a locked list until the vault is unlocked. */
@Composable
fun LockGate(name: String?, c: Ctx, onBack: () -> Unit, onOpen: () -> Unit) {
    val p = LocalPalette.current
    val v = c.app.vault
    val act = c.activity
    // The VaultOps instance is rebuilt only when the vault object changes.
    val ops = remember(v) { VaultOps(c.app, v) }
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val pin = remember { mutableStateOf("") }
    val offerbio = remember { mutableStateOf(false) }
    // A snapshot of bioSaved that is refreshed by hand: after a failed fingerprint prompt in bio()
    // and after a passcode reset.
    val saved = remember { mutableStateOf(v.bioSaved()) }
    // Checked once for the lifetime of this gate; it decides the wording, the fingerprint button
    // and whether the offer can appear.
    val avail = remember { v.bioAvailable() }
    // The overview map stays null until the load below finishes, and stays null if that load
    // throws.
    val ov = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val forgot = remember { mutableStateOf(false) }
    // First load: drop straight into the fingerprint prompt when available + saved.
    LaunchedEffect(Unit) {
        // Runs once on entry. With a saved fingerprint, the prompt opens without a tap; otherwise
        // the user starts from the buttons.
        if (avail && saved.value) scope.bio(v, act, busy, err, saved, onOpen, pin, offerbio)
    }
    // runCatching turns a failed overview read into null rather than an error on screen.
    LaunchedEffect(Unit) { ov.value = runCatching { ops.overview() }.getOrNull() }
    Column(Modifier.fillMaxSize().background(p.bgBrush).systemBarsPadding().imePadding().testTag("lockgate")) {
        TopBar(name ?: "Locked List", "Locked", onBack)
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            Icon(Icons.Filled.Lock, null, Modifier.size(48.dp), tint = p.accent)
            Spacer(Modifier.height(10.dp))
            Text("This List is Locked", color = p.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            // The text mentions the fingerprint only when biometrics are available on this device.
            Text(if (avail) "Unlock with Your Fingerprint or Your Vault Passcode. It Locks Again After 15 Minutes or When You Leave the App." else "Unlock with Your Vault Passcode. It Locks Again After 15 Minutes or When You Leave the App.", color = p.muted, fontSize = 14.sp)
            Spacer(Modifier.height(12.dp))
            // Offer to turn on fingerprint unlock for next time.
            if (offerbio.value) {
                AtCard(Modifier.testTag("lockgate-offer")) {
                    Text("Unlock with Your Fingerprint Next Time?", color = p.text, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Row {
                        TextButton(onClick = {
                            scope.launch {
                                // A failed enableBio is swallowed; done() still runs, which clears
                                // the pin and opens the list.
                                runCatching { v.enableBio(act, pin.value) }
                                done(onOpen, pin, offerbio)
                            }
                        }, modifier = Modifier.testTag("lockgate-bio-yes")) { Text("Turn On", color = p.accent) }
                        TextButton(onClick = { done(onOpen, pin, offerbio) }, modifier = Modifier.testTag("lockgate-bio-no")) { Text("Not Now", color = p.muted) }
                    }
                }
            } else {
                if (avail) {
                    // The label comes from the vault once a fingerprint is saved, and is a fixed
                    // "Use Fingerprint" before then.
                    val bl = if (saved.value) v.bioLabel() else "Use Fingerprint"
                    // Disabled while busy, so a second tap cannot stack prompts or unlock
                    // attempts.
                    GradButton(bl, Modifier.testTag("lockgate-bio"), !busy.value, icon = Icons.Filled.Fingerprint,
                        onClick = { scope.bio(v, act, busy, err, saved, onOpen, pin, offerbio) })
                    if (!saved.value) {
                        Spacer(Modifier.height(6.dp))
                        Text("First Time on This Phone: Type Your Passcode Below, Then Tap Use Fingerprint.", color = p.muted, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                }
                // Unlocking needs at least six typed characters; the unlock buttons below stay
                // disabled until then.
                Field(pin.value, { pin.value = it },
                    "Vault Passcode", KeyboardType.Password, "lockpass", true, {})
                Spacer(Modifier.height(10.dp))
                // busy is set before the coroutine starts so the buttons disable at once. On
                // success the fingerprint offer appears only when biometrics are available and
                // none is saved yet; otherwise onOpen is called directly.
                val unlock: () -> Unit = {
                    busy.value = true; err.value = null; scope.launch {
                        runCatching { v.unlock(pin.value) }
                            .onSuccess {
                                if (avail && !v.bioSaved()) offerbio.value = true else onOpen()
                            }.onFailure { err.value = it.message ?: "Passcode Doesn't Match. Try Again." }
                        busy.value = false
                    }
                }
                // Show passcode as a fallback next to biometrics when biometrics exist too.
                if (avail) OutlineButton("Unlock with Passcode", Modifier.testTag("lockgate-unlock"),
                    !busy.value && pin.value.length >= 6, onClick = { unlock() })
                else GradButton("Unlock", Modifier.testTag("lockgate-unlock"), !busy.value && pin.value.length >= 6, onClick = { unlock() })
            }
            Spacer(Modifier.height(8.dp))
            // The old error is cleared first so it does not linger while the overview is read
            // again.
            TextButton(onClick = {
                // Opens the forgot-passcode sheet once the overview shows a vault; a failed read shows why.
                err.value = null
                scope.launch { lockGateOverviewLoad(ov, ops, err, forgot) }
            }, modifier = Modifier.testTag("lockgate-forgot")) { Text("Forgot Passcode?", color = p.accent) }
            // The progress bar and the error line sit below every control, whichever branch is
            // shown.
            if (busy.value) { Spacer(Modifier.height(12.dp)); LinearProgressIndicator(color = p.accent, modifier = Modifier.fillMaxWidth()) }
            err.value?.let { Spacer(Modifier.height(12.dp)); Text(it, color = p.danger, modifier = Modifier.testTag("lockgate-err")) }
        }
    }
    // The forgot dialog needs both the forgot flag and a non-null n taken from the overview's
    // "vault" entry. If either is missing, nothing is shown even after the button is tapped.
    val n = o(ov.value?.get("vault"))
    if (forgot.value && n != null) VForgot(c, ops, n, ov.value!!, { forgot.value = false }, {
        // After a reset, the dialog is hidden, the saved-fingerprint flag is re-read because the
        // vault's state may have changed, and done() opens the list.
        forgot.value = false
        saved.value = v.bioSaved()
        done(onOpen, pin, offerbio)
    })
}

/**
 * Thin read and write wrappers over MutableState; writing through .value is what lets Compose
 * recompose whoever reads these flags.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String?>): String? = state.value
private fun writeError(state: MutableState<String?>, value: String?) {
    state.value = value
}
/**
 * The coroutine helpers read the typed passcode through this wrapper at the moment they need it,
 * not when they were launched.
 */
internal fun readPassword(state: MutableState<String>): String = state.value

private fun readFlagTwo(state: MutableState<Boolean>): Boolean = state.value
internal fun writeFlagTwo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSaved(state: MutableState<Boolean>): Boolean = state.value
private fun writeSaved(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readMap(state: MutableState<Map<String, Any?>>): Map<String, Any?> = state.value
private fun readFlagThree(state: MutableState<Boolean>): Boolean = state.value
internal fun writeFlagThree(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Turn a failure into its readable message: the server's error with a capital first letter,
// else the exception's message.
internal fun failText(e: Throwable): String =
    (e as? Api.HttpError)?.error?.replaceFirstChar { it.uppercase() } ?: e.message ?: "Couldn't Unlock"

// Clear the typed passcode, hide the fingerprint offer, open the list.
internal fun done(onOpen: () -> Unit, pass: MutableState<String>, offerBio: MutableState<Boolean>) {
    // The passcode is cleared before onOpen, so it is not kept in state once the list is open.
    setLockGateInput(pass, "")
    writeFlagTwo(offerBio, false)
    onOpen()
}

/**
 * Launches one fingerprint attempt and returns its Job. With a saved fingerprint it only prompts;
 * a refused or cancelled prompt re-reads bioSaved, so the button label falls back when the saved
 * key is gone. Without one, it first unlocks with the typed passcode and then saves the
 * fingerprint. Any exception becomes the error line through failText, and finally always clears
 * busy, including after the early return.
 */
private fun CoroutineScope.bio(
    vault: Vault,
    activity: FragmentActivity,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    bioReady: MutableState<Boolean>,
    onOpen: () -> Unit,
    pass: MutableState<String>,
    offerBio: MutableState<Boolean>,
): Job = launch {
    writeFlag(busy, true)
    writeError(err, null)
    try {
        // Reads the gate's cached flag, not the vault, so the branch follows what the button label
        // showed.
        if (readSaved(bioReady)) {
            // A fingerprint is saved: just say unlock.
            if (vault.unlockBio(activity, "Unlock This List")) {
                done(onOpen, pass, offerBio)
            } else {
                writeSaved(bioReady, vault.bioSaved()) // refresh whether a fingerprint is still saved
            }
        } else {
            // No fingerprint yet: use the passcode once to set it up.
            if (readPassword(pass).length < 6) {
                // With fewer than six characters typed there is nothing to set the fingerprint up
                // with, so this explains the two-step setup instead.
                writeError(err, "Enter Your Vault Passcode Once, Then Tap Use Fingerprint. Next Time Your Fingerprint is Enough.")
                // Leaves the coroutine; the finally block still resets busy.
                return@launch
            }
            // A wrong passcode throws here and skips enableBio and done, landing in the catch with
            // failText's message.
            vault.unlock(readPassword(pass))
            runCatching { vault.enableBio(activity, readPassword(pass)) } // a failure here still opens the list
            done(onOpen, pass, offerBio)
        }
    } catch (e: Exception) {
        // An HttpError shows the server's text with a capital first letter; other exceptions show
        // their message, or "Couldn't Unlock".
        writeError(err, failText(e))
    } finally {
        writeFlag(busy, false)
    }
}

// Save the fingerprint for the typed passcode, then open the list.
private fun CoroutineScope.enableBioAndOpen(
    vault: Vault,
    activity: FragmentActivity,
    pass: MutableState<String>,
    onOpen: () -> Unit,
    offerBio: MutableState<Boolean>,
) {
    // enableBio runs before done() because done() clears the passcode that enableBio needs. A
    // failed enableBio is swallowed, so the list opens either way.
    launch {
        runCatching { vault.enableBio(activity, readPassword(pass)) }
        done(onOpen, pass, offerBio)
    }
}

// Unlock with the typed passcode; offer the fingerprint next if it can be used.
private fun CoroutineScope.unlock(
    vault: Vault,
    canBio: Boolean,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    pass: MutableState<String>,
    offerBio: MutableState<Boolean>,
    onOpen: () -> Unit,
) {
    // Both flags are written from inside the coroutine, so busy turns on one dispatch after the
    // call rather than at once.
    launch {
        writeFlag(busy, true)
        writeError(err, null)
        try {
            // A mismatch throws here, so the offer and the open never happen for a wrong passcode.
            vault.unlock(readPassword(pass))
            // When the offer follows, the passcode stays in state so the offer's enableBio can
            // still use it.
            if (canBio) {
                writeFlagTwo(offerBio, true)
            } else {
                done(onOpen, pass, offerBio)
            }
        } catch (e: Exception) {
            writeError(err, failText(e))
        } finally {
            writeFlag(busy, false)
        }
    }
}

// Clear the old error, then save the typed passcode.
private fun CoroutineScope.openSaveFlow(
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    vault: VaultOps,
    pass: MutableState<String>,
) {
    // The old error is cleared synchronously, before the coroutine is launched, so the message
    // goes away as soon as the user acts.
    writeError(err, null)
    launch {
        writeFlag(busy, true)
        try {
            vault.changePasscode(readPassword(pass), readPassword(pass))
        } catch (e: Exception) {
            writeError(err, failText(e))
        } finally {
            writeFlag(busy, false)
        }
    }
}

// A new passcode was saved: close its sheet, refresh the fingerprint state, tell the user, open the list.
private fun onPasscodeSaved(
    vault: Vault,
    ctx: Ctx,
    changing: MutableState<Boolean>,
    bioReady: MutableState<Boolean>,
    onOpen: () -> Unit,
    pass: MutableState<String>,
    offerBio: MutableState<Boolean>,
) {
    // The steps run in order: close the passcode sheet, re-read the saved-fingerprint flag, post
    // the note, then done() clears the passcode and opens the list.
    writeFlagThree(changing, false)
    writeSaved(bioReady, vault.bioSaved())
    ctx.note("New Passcode Saved")
    done(onOpen, pass, offerBio)
}

/**
 * A self-contained vault browser with three views: locked (passcode and an optional fingerprint),
 * the list of lists, and one list's entries. It keeps its own remembered state and does not go
 * through the MutableState helpers above.
 */
@Composable
fun VaultScreen(vault: Vault, activity: FragmentActivity, onBack: () -> Unit) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    // Seeded from vault.open only when first composed. After that it changes only through this
    // screen's unlock, fingerprint and lock actions.
    var open by remember { mutableStateOf(vault.open) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var pass by remember { mutableStateOf("") }
    var openList by remember { mutableStateOf<Vault.VList?>(null) }
    var entries by remember { mutableStateOf<List<Vault.Entry>>(emptyList()) }
    var offerBio by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current

    // This local failText shadows the top-level one here. It shows the message, or toString when
    // there is none, with no special handling for HttpError.
    fun failText(e: Exception): String = e.message ?: e.toString()

    // entries is empty while a load runs, so "Nothing Here Yet" shows beside the progress bar
    // until the items arrive. A failure leaves entries empty and shows the error.
    fun loadEntries(l: Vault.VList) = scope.launch {
        busy = true; err = null
        try { entries = vault.items(l) } catch (e: Exception) { err = failText(e) }
        busy = false
    }
    // The passcode is kept after a successful unlock because the fingerprint offer may still pass
    // it to enableBio. It is cleared when that offer is answered, or at once when no offer is shown.
    fun attemptOpen() = scope.launch {
        // On failure, open stays false and the typed passcode is kept so the user can correct it.
        busy = true; err = null
        try {
            vault.unlock(pass)
            open = true
            // The fingerprint offer appears only when biometrics are available and no biometric
            // unlock is saved yet.
            if (vault.bioAvailable() && !vault.bioSaved()) offerBio = true else pass = ""
        } catch (e: Exception) { err = failText(e) }
        busy = false
    }
    // Unlike the startup attempt, this does not set busy. A refused prompt returns false and
    // leaves the screen locked with no message.
    fun tryBio() = scope.launch {
        try { open = vault.unlockBio(activity) } catch (e: Exception) { err = failText(e) }
    }

    // Try biometric unlock once when the screen opens locked
    LaunchedEffect(Unit) {
        // Skips the automatic prompt when the vault is already open or no fingerprint is saved.
        if (open || !vault.bioSaved()) return@LaunchedEffect
        busy = true
        try { open = vault.unlockBio(activity) } catch (e: Exception) { err = failText(e) }
        busy = false
    }

    Column(Modifier.fillMaxSize().background(p.bgBrush).systemBarsPadding().imePadding()) {
        // Back first leaves an open list and drops its entries; only from the list of lists does
        // it leave the screen.
        TopBar(openList?.name ?: "Vault", subtitle = if (open) "Open · Locks After 15 Min" else "Locked", onBack = {
            if (openList != null) { openList = null; entries = emptyList() } else onBack()
        }) {
            // Lock also clears openList but leaves entries as they are; the next list opened
            // reloads them.
            if (open) TextButton(onClick = { scope.launch { vault.lock(); open = false; openList = null } }) { Text("LOCK") }
        }

        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            if (!open) {
                Icon(Icons.Filled.Lock, null, Modifier.size(48.dp), tint = p.accent)
                Spacer(Modifier.height(10.dp))
                Text("Enter Your Vault Passcode", color = p.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(12.dp))
                Field(pass, { pass = it }, "Passcode", keyboard = KeyboardType.Password,
                    contentType = "vaultpass", isPassword = true, onDone = {})
                Spacer(Modifier.height(10.dp))
                // Needs at least six characters and no work in flight.
                GradButton("Unlock", enabled = !busy && pass.length >= 6) { attemptOpen() }
                // The fingerprint button appears only once a fingerprint is saved; setting one up
                // happens through the offer after a passcode unlock.
                if (vault.bioSaved()) {
                    Spacer(Modifier.height(10.dp))
                    OutlineButton(vault.bioLabel(), leading = Icons.Filled.Fingerprint) { tryBio() }
                }
            } else if (openList == null) {
                if (offerBio) {
                    AtCard {
                        Text("Unlock with Your Fingerprint Next Time?", color = p.text, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Row {
                            // enableBio gets the passcode before it is cleared. A failure is
                            // swallowed and the offer closes either way.
                            TextButton(onClick = { scope.launch { runCatching { vault.enableBio(activity, pass) }; offerBio = false; pass = "" } }) { Text("Turn On", color = p.accent) }
                            TextButton(onClick = { offerBio = false; pass = "" }) { Text("Not Now", color = p.muted) }
                        }
                    }
                }
                // Shown only when the vault has no lists; the loop below then draws nothing.
                if (vault.lists.isEmpty()) Text("No Lists in Your Vault Yet. Add Them on vaultapp.example.", color = p.muted)
                vault.lists.forEach { l ->
                    Spacer(Modifier.height(10.dp))
                    // Opening a list switches the view at once and starts loading its entries in
                    // the background.
                    AtCard(onClick = { openList = l; loadEntries(l) }) {
                        // The mode "enc" is labelled Encrypted; every other mode is labelled
                        // Locked.
                        Caps(if (l.mode == "enc") "◆ Encrypted" else "◆ Locked", p.accent)
                        Text(l.name, color = p.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            } else {
                if (entries.isEmpty()) Text("Nothing Here Yet", color = p.muted)
                entries.forEach { e ->
                    Spacer(Modifier.height(10.dp))
                    // A tap copies the entry's value and stamps the vault's last use.
                    AtCard(onClick = {
                        copyEntry(clipboard, e, vault)
                    }) {
                        Caps(e.label)
                        Text(e.value, color = p.text, fontSize = 16.sp)
                        Text("Tap to Copy", color = p.muted, fontSize = 11.sp)
                    }
                }
            }
            // Shared by all three views, so the bar and the error show under whichever view is
            // open.
            if (busy) { Spacer(Modifier.height(12.dp)); LinearProgressIndicator(Modifier.fillMaxWidth(), color = p.accent) }
            err?.let { Spacer(Modifier.height(12.dp)); Text(it, color = p.danger) }
        }
    }
}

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
fun vaultFailText(e: Exception): String {
    // The server's error text is shown as it is, without the capital letter that failText adds.
    // For example, an HttpError with error "expired" shows "expired"; a plain exception with no
    // message shows the fallback.
    val he = e as? Api.HttpError
    val body = he?.error
    return body ?: (e.message ?: "Couldn't Open the Vault")
}

/**
 * Forgot the vault passcode: a code goes to the [email], is checked, then (for an encrypted vault
 * [vault]) the recovery answer unwraps the key, and a new passcode is saved. [onDone] runs once
 * the new passcode is in place; Cancel or back calls [onDismiss].
 */
@Composable
internal fun VForgot(
    c: Ctx,
    ops: VaultOps,
    vault: Map<String, Any?>,
    overview: Map<String, Any?>,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    // Steps through the stages "send", "code", "answer" (only for an encrypted vault) and then the
    // passcode stage. Each Next runs one suspend call through step, and the stage moves on only if
    // that call returns.
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    var stage by remember { mutableStateOf("send") }
    // Prefilled from the overview's "email" entry, or empty when it has none; the user can edit it
    // before sending.
    var email by remember { mutableStateOf(s(overview["email"]).orEmpty()) }
    var sentTo by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("") }
    var p1 by remember { mutableStateOf("") }
    var p2 by remember { mutableStateOf("") }
    // The verify result is kept and passed on to both the answer check and the reset.
    var ticket by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // Set only on the encrypted path; for other vaults, forgotReset receives null.
    var dek by remember { mutableStateOf<ByteArray?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // One step at a time; a failure keeps the stage and shows why.
    fun step(work: suspend () -> Unit) {
        // busy is set before launching so Next disables at once, which keeps a double tap from
        // sending two requests.
        busy = true; err = null
        scope.launch {
            // The stage is assigned after the call that can throw, so a failure leaves the stage
            // unchanged and shows VaultOps.errText instead.
            try { work() } catch (e: Exception) { err = VaultOps.errText(e) }
            busy = false
        }
    }
    // Dispatches on the current stage. The else branch covers the passcode stage, which is where
    // both new passcode fields are sent.
    val next: () -> Unit = {
        when (stage) {
            "send" -> step { sentTo = ops.forgotSend(email.trim()); stage = "code" }
            "code" -> step {
                ticket = ops.forgotVerify(code)
                // Only mode "enc" asks the recovery question; any other mode goes straight to the
                // new passcode.
                stage = if (vault["mode"] == "enc") "answer" else "pass"
            }
            "answer" -> step { dek = ops.forgotAnswer(ticket, answer); stage = "pass" }
            else -> step {
                // A missing or unreadable id is sent as 0L. The check that both passcodes match is
                // left to forgotReset.
                ops.forgotReset(long_(vault["id"]) ?: 0L, ticket, dek, p1, p2)
                c.note("New Passcode Saved")
                // onDone runs only after the reset and the note; an exception skips both and keeps
                // the dialog open with the error.
                onDone()
            }
        }
    }
    // KeepOpen ignores outside taps, but back and Cancel call onDismiss directly, with no discard
    // prompt, even part way through.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("vforgot"),
        title = { Text("Reset Vault Passcode", color = p.text) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (stage) {
                    "send" -> {
                        Text("We'll Email You a Code to Reset Your Vault Passcode.", color = p.muted)
                        Field(email, { email = it }, "Email", KeyboardType.Email, "vforgot-email")
                    }
                    "code" -> {
                        // Shows the address the server reported, or the typed email when the reply
                        // was empty.
                        Text("Code Sent to ${sentTo.ifEmpty { email }}.", color = p.muted)
                        Field(code, { code = it }, "Code", KeyboardType.Number, "vforgot-code")
                    }
                    "answer" -> {
                        // The question comes from the verify ticket first, then the vault map,
                        // then a generic prompt.
                        Text(s(ticket["question"]) ?: s(vault["question"]) ?: "Your Recovery Answer", color = p.text)
                        Field(answer, { answer = it }, "Answer", KeyboardType.Text, "vforgot-answer")
                    }
                    else -> {
                        Field(p1, { p1 = it }, "New Passcode", KeyboardType.Password, "vforgot-p1", true)
                        Field(p2, { p2 = it }, "Confirm Passcode", KeyboardType.Password, "vforgot-p2", true)
                    }
                }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = p.accent)
                err?.let { Text(it, color = p.danger) }
            }
        },
        confirmButton = {
            DlgBtn(onClick = next, enabled = !busy, modifier = Modifier.testTag("vforgot-next")) {
                // Labels follow the stage: "send" gives Send Code, "pass" gives Save Passcode, and
                // "code" and "answer" give Next.
                Text(when (stage) { "send" -> "Send Code"; "pass" -> "Save Passcode"; else -> "Next" })
            }
        },
        dismissButton = { DlgBtn(onClick = onDismiss, primary = false) { Text("Cancel") } },
        properties = KeepOpen,
    )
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
        // Leaving a list also empties its entries, so values from one list are not shown when the
        // next one opens.
        vList.value = null
        entries.value = emptyList()
    } else {
        onBack()
    }
}

/**
 * Shows the lock icon only while unlocked; a tap locks the vault in a coroutine.
 */
@Composable
private fun topBarLock(
    scope: kotlinx.coroutines.CoroutineScope,
    vault: Vault,
    unlocked: MutableState<Boolean>,
    entries: MutableState<List<Vault.Entry>>,
) {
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
    // The vault is locked first, and only then is the UI flipped to locked and the shown entries
    // cleared.
    vault.lock()
    setUnlocked(unlocked, false)
    entries.value = emptyList()
}

// ---------------------------------------------------------------------------
// Copy-on-tap helper
// ---------------------------------------------------------------------------

internal fun copyEntry(
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    e: Vault.Entry,
    vault: Vault,
) {
    // The value is placed on the clipboard as plain text.
    clipboard.setText(AnnotatedString(e.value))
    // Stamps the vault's last-use time with the current wall-clock milliseconds whenever an entry
    // is copied.
    vault.lastUse = System.currentTimeMillis()
}

// ---------------------------------------------------------------------------
// App lock screen
// ---------------------------------------------------------------------------

@Composable
fun AppLockScreen(unlock: () -> Unit) {
    // A full-screen cover with no way out except the unlock callback.
    val pal = LocalPalette.current
    // Enabled for as long as the screen is shown, so back does nothing here.
    BackHandler(enabled = true) {
        // Swallow back while the lock screen is up; require unlock action.
    }
    // Runs unlock once when the screen first appears; the button below runs it again on demand.
    LaunchedEffect(Unit) { unlock() }
    // The no-op clickable with no indication takes every tap, so touches do not reach the content
    // underneath.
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

/**
 * Single-value getters and setters over State and MutableState; each one only reads or assigns
 * .value.
 */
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
