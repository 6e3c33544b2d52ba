/*
 * Puts a passcode and fingerprint lock over the whole app, and gives a settings page to manage it.
 * AppLockGate first shows AppLockScreen. It tries the fingerprint when one is saved and switches
 * to a passcode form otherwise. That form moves through a stage value ("pass", "code", then new
 * passcode). The forgot helpers are handed the sentTo, ticket and stage states, so the steps share
 * them. AppLockSettingsScreen reloads lock.status() whenever c.tick changes, then shows either the
 * turn-on form or the controls for a lock that is on.
 */
package com.obbetro.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.obbetro.app.AppLock
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The whole-app lock over everything: [AppLockScreen] with the fingerprint when one is saved, else
 * the passcode, and the forgot flow (a code by email, then a new passcode).
 */
@Composable
fun AppLockGate(lock: AppLock, activity: FragmentActivity) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    val pass = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // ticket is filled by the verify step and read by the reset step, so it must outlive the move
    // between stages.
    val ticket = remember { mutableStateOf("") }
    val sentTo = remember { mutableStateOf("") }
    // Any stage other than "pass" or "code" shows the new-passcode form.
    val stage = remember { mutableStateOf("pass") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Read once per composition lifetime, so saving or forgetting a fingerprint elsewhere isn't
    // seen here until the gate is recomposed from scratch.
    val bio = remember { lock.bioSaved() }
    // Every gate action goes through here. It sets busy, clears err and shows any failure's
    // message, or "Try Again" when there is none. CancellationException is rethrown so a cancelled
    // scope isn't reported as an error, and busy is always reset in finally.
    fun run(block: suspend () -> Unit) {
        scope.launch {
            busy = true; err = null
            try { block() } catch (e: Exception) { if (e is CancellationException) throw e; err = e.message ?: "Try Again" }
            finally { busy = false }
        }
    }
    // AppLockScreen asks for the fingerprint as it opens; without one saved (or when the prompt is
    // put aside) the passcode form takes over.
    var typing by remember { mutableStateOf(false) }
    // Until typing turns true, only AppLockScreen is shown and nothing below is composed.
    if (!typing) {
        AppLockScreen {
            // typing flips only if the lock is still locked after the fingerprint attempt returns.
            if (bio) run { appLockGateBioUnlock(lock, activity); if (lock.locked.value) typing = true } else typing = true
        }
        return
    }
    // Back presses are swallowed so the gate can't be dismissed.
    BackHandler(enabled = true) {}
    // The no-op clickable absorbs taps so they never reach the content underneath.
    Column(
        Modifier.fillMaxSize().background(p.bgBrush).clickable(interactionSource = null, indication = null, onClick = {})
            .systemBarsPadding().padding(32.dp).testTag("applock-gate"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
    ) {
        Icon(Icons.Filled.Lock, null, Modifier.size(40.dp), tint = p.accent)
        Text("ObbeTro is Locked", color = p.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        when (stage.value) {
            "pass" -> {
                // Non-digits are dropped as typed, so "12a4" becomes "124".
                Field(pass.value, { pass.value = it.filter(Char::isDigit) }, "Passcode", KeyboardType.NumberPassword, "applock-pass", password = true)
                // After a failed try the next one goes through the retry path.
                val retry = err != null
                // Needs at least 4 digits, and is disabled while busy so a second tap can't start
                // a parallel attempt.
                GradButton("Unlock", Modifier.fillMaxWidth().testTag("applock-go"), enabled = pass.value.length >= 4 && !busy) {
                    run { if (retry) appLockGateUnlockRetry(lock, pass) else appLockGateUnlock(lock, pass) }
                }
                if (bio) TextRowBtn(lock.bioLabel(), tag = "applock-bio") { run { appLockGateBioRetry(lock, activity) } }
                TextRowBtn("Forgot Passcode?", tag = "applock-forgot") { run { appLockGateForgot(lock, sentTo, stage) } }
            }
            "code" -> {
                Small("We sent a code to ${sentTo.value}.")
                // Unlike the passcode fields, the code field keeps whatever is typed.
                Field(code.value, { code.value = it }, "Code", KeyboardType.Number, "applock-code")
                GradButton("Check Code", Modifier.fillMaxWidth().testTag("applock-code-go"), enabled = code.value.isNotBlank() && !busy) {
                    run { appLockGateForgotVerify(lock, code, ticket, stage) }
                }
                // Going back keeps the typed code and the ticket.
                TextRowBtn("Back", tag = "applock-back") { stage.value = "pass" }
            }
            else -> {
                // This reuses the pass state, so digits left from the unlock form show here.
                Field(pass.value, { pass.value = it.filter(Char::isDigit) }, "New Passcode", KeyboardType.NumberPassword, "applock-new", password = true)
                GradButton("Save Passcode", Modifier.fillMaxWidth().testTag("applock-reset"), enabled = pass.value.length >= 4 && !busy) {
                    run { appLockGateForgotReset(lock, ticket, pass, stage) }
                }
            }
        }
        // One error line serves all three stages.
        FormError(err, "applock-err")
    }
}

/** The app-lock settings page (#/applock): on with a passcode, delay, new passcode, fingerprint, lock now, off. */
@Composable
fun AppLockSettingsScreen(c: Ctx, lock: AppLock) {
    val p = LocalPalette.current
    // st stays null until the first status arrives.
    var st by remember { mutableStateOf<Map<String, Any?>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    val pass = remember { mutableStateOf("") }
    var newPass by remember { mutableStateOf("") }
    var bioPass by remember { mutableStateOf("") }
    // On failure the previous status is kept and only err changes.
    LaunchedEffect(c.tick) {
        try { st = lock.status(); err = null } catch (e: Exception) { if (e is CancellationException) throw e; err = c.errText(e) }
    }
    val on = truthy(st?.get("on"))
    // A lock a parent set stays theirs to change.
    val parentSet = on && s(st?.get("set_by"))?.let { it != c.me.toString() } == true
    Page("App Lock", "Ask for a Passcode When You Come Back", onBack = c.back) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("applock-page"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ErrLine(err)
            // The spinner shows only before the first status and while there is no error.
            if (st == null && err == null) Loading()
            if (st != null && !on) {
                Text("Lock ObbeTro with a passcode of at least 4 digits. It asks for it when you come back after a while.", color = p.muted)
                Field(pass.value, { pass.value = it.filter(Char::isDigit) }, "New Passcode", KeyboardType.NumberPassword, "al-pass", password = true)
                GradButton("Turn On App Lock", Modifier.fillMaxWidth().testTag("al-on"), enabled = pass.value.length >= 4) {
                    c.act { appLockSettingsTurnOn(lock, c, pass) }
                }
            }
            if (parentSet) Small("A parent set this lock. Ask them to change it.")
            if (on && !parentSet) {
                Caps("Lock After")
                // The server's delay_sec wins, falling back to lock.delaySec when it is missing.
                val delay = long_(st?.get("delay_sec"))?.toInt() ?: lock.delaySec
                Picks {
                    // A delay is marked picked when its seconds equal delay.
                    AppLock.DELAYS.forEach { (sec, label) ->
                        Pick(label, sec == delay, "al-delay-$sec") { c.act { appLockSettingsSetDelay(lock, sec); c.note("Locks: $label") } }
                    }
                }
                Caps("Change Passcode")
                Field(newPass, { newPass = it.filter(Char::isDigit) }, "New Passcode", KeyboardType.NumberPassword, "al-new", password = true)
                OutlineButton("Change Passcode", Modifier.fillMaxWidth().testTag("al-change"), enabled = newPass.length >= 4) {
                    // The text is copied at tap time, and the field is cleared only after the
                    // change call returns inside c.act.
                    val n = newPass
                    c.act { AppLockPasscodeChange(lock, n, c); newPass = "" }
                }
                // forgetBio is called directly, and c.refresh then redraws with the fingerprint
                // option.
                if (lock.bioSaved()) TextRowBtn("Stop Using Fingerprint", tag = "al-bio-off") { lock.forgetBio(); c.refresh() }
                else if (lock.bioAvailable()) {
                    Caps("Fingerprint")
                    Field(bioPass, { bioPass = it.filter(Char::isDigit) }, "Your Passcode", KeyboardType.NumberPassword, "al-bio-pass", password = true)
                    OutlineButton(lock.bioLabel(), Modifier.fillMaxWidth().testTag("al-bio"), enabled = bioPass.length >= 4) {
                        val b = bioPass
                        c.act { AppLockFingerprintOn(lock, b, c); bioPass = "" }
                    }
                }
                // Lock Now calls the lock directly instead of going through c.act.
                OutlineButton("Lock Now", Modifier.fillMaxWidth().testTag("al-lock-now")) { lock.lockNow() }
                RowBtn("Turn Off App Lock", BtnKind.Danger, "al-off", modifier = Modifier.fillMaxWidth()) { c.act { appLockSettingsTurnOff(lock, c) } }
            }
        }
    }
}
