package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.VaultOps
import com.obbetro.shared.o
import kotlinx.coroutines.launch

/** Gate shown in front of a locked list until the vault is unlocked. */
@Composable
fun LockGate(name: String?, c: Ctx, onBack: () -> Unit, onOpen: () -> Unit) {
    val p = LocalPalette.current
    val v = c.app.vault
    val act = c.activity
    // Operations are rebuilt only when the vault instance changes, not on every recomposition.
    val ops = remember(v) { VaultOps(c.app, v) }
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val pin = remember { mutableStateOf("") }
    val offerbio = remember { mutableStateOf(false) }
    val saved = remember { mutableStateOf(v.bioSaved()) }
    // Biometric availability is read once per entry into this screen and not rechecked later.
    val avail = remember { v.bioAvailable() }
    val ov = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val forgot = remember { mutableStateOf(false) }
    // First load: drop straight into the fingerprint prompt when available + saved.
    LaunchedEffect(Unit) {
        // Runs once when the gate first appears. It uses the composable's own scope, so work
        // launched from here can outlive this effect.
        if (avail && saved.value) LockGate_bio(scope, v, act, busy, err, saved, onOpen, pin, offerbio)
    }
    // If the overview fails, it stays null and the forgot-passcode sheet cannot appear.
    LaunchedEffect(Unit) { ov.value = runCatching { ops.overview() }.getOrNull() }
    Column(Modifier.fillMaxSize().background(p.bgBrush).systemBarsPadding().imePadding().testTag("lockgate")) {
        TopBar(name ?: "Locked List", "Locked", onBack)
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            Icon(Icons.Filled.Lock, null, Modifier.size(48.dp), tint = p.accent)
            Spacer(Modifier.height(10.dp))
            Text("This List is Locked", color = p.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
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
                                // A failure to enable fingerprint is swallowed, so the list opens
                                // either way.
                                runCatching { v.enableBio(act, pin.value) }
                                LockGate_done(onOpen, pin, offerbio)
                            }
                        }, modifier = Modifier.testTag("lockgate-bio-yes")) { Text("Turn On", color = p.accent) }
                        TextButton(onClick = { LockGate_done(onOpen, pin, offerbio) }, modifier = Modifier.testTag("lockgate-bio-no")) { Text("Not Now", color = p.muted) }
                    }
                }
            } else {
                if (avail) {
                    val bl = if (saved.value) v.bioLabel() else "Use Fingerprint"
                    GradButton(bl, Modifier.testTag("lockgate-bio"), !busy.value, icon = Icons.Filled.Fingerprint,
                        onClick = { LockGate_bio(scope, v, act, busy, err, saved, onOpen, pin, offerbio) })
                    if (!saved.value) {
                        Spacer(Modifier.height(6.dp))
                        Text("First Time on This Phone: Type Your Passcode Below, Then Tap Use Fingerprint.", color = p.muted, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                }
                Field(pin.value, { pin.value = it },
                    "Vault Passcode", KeyboardType.Password, "lockpass", true, {})
                Spacer(Modifier.height(10.dp))
                // busy is cleared after both success and failure, so the buttons become usable
                // again.
                val unlock: () -> Unit = {
                    busy.value = true; err.value = null; scope.launch {
                        v.unlockWithPin(pin.value)
                            .onSuccess {
                                // The passcode stays in pin at this point, because the fingerprint
                                // offer passes it to enableBio.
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
            TextButton(onClick = {
                // Refresh the vault overview, then open the forgot-passcode sheet.
                err.value = null
                scope.launch {
                    // The sheet opens only if this refresh yields a "vault" entry. Otherwise
                    // forgot stays true, and a later non-null overview would show the sheet.
                    ov.value = runCatching { ops.overview() }.getOrNull()
                    forgot.value = true
                }
            }, modifier = Modifier.testTag("lockgate-forgot")) { Text("Forgot Passcode?", color = p.accent) }
            if (busy.value) { Spacer(Modifier.height(12.dp)); LinearProgressIndicator(color = p.accent, modifier = Modifier.fillMaxWidth()) }
            err.value?.let { Spacer(Modifier.height(12.dp)); Text(it, color = p.danger, modifier = Modifier.testTag("lockgate-err")) }
        }
    }
    val n = o(ov.value?.get("vault"))
    // n can be non-null only when ov.value is non-null, so the !! holds here.
    if (forgot.value && n != null) VForgot(c, ops, n, ov.value!!, { forgot.value = false }, {
        forgot.value = false
        // Re-read the saved fingerprint state, since the forgot flow may have changed it.
        saved.value = v.bioSaved()
        LockGate_done(onOpen, pin, offerbio)
    })
}
