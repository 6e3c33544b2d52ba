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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.Vault
import com.obbetro.app.VaultOps
import com.obbetro.shared.o
import kotlinx.coroutines.launch

/**
 * The private vault (#/private): set it up (mode and passcode), unlock and lock it, make a list
 * and add entries to a list.
 */
@Composable
fun VaultFull(c: Ctx, onBack: () -> Unit) {
    val p = LocalPalette.current
    val v = c.app.vault
    val ops = remember(v) { VaultOps(c.app, v) }
    val scope = rememberCoroutineScope()
    val open = remember { mutableStateOf(v.open) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val pass = remember { mutableStateOf("") }
    val offerBio = remember { mutableStateOf(false) }
    val cur = remember { mutableStateOf<Vault.VList?>(null) }
    val entries = remember { mutableStateOf<List<VaultOps.VEntry>>(emptyList()) }
    // null until the overview is read; then whether a vault is set up at all.
    val setUp = remember { mutableStateOf<Boolean?>(if (v.open) true else null) }
    // Set-up fields.
    val mode = remember { mutableStateOf("lock") }
    val p1 = remember { mutableStateOf("") }
    val p2 = remember { mutableStateOf("") }
    val q = remember { mutableStateOf("") }
    val a = remember { mutableStateOf("") }
    val ack = remember { mutableStateOf(false) }
    // A new list's name and a new entry.
    val newList = remember { mutableStateOf("") }
    val label = remember { mutableStateOf("") }
    val value = remember { mutableStateOf("") }

    fun run(block: suspend () -> Unit) = scope.launch {
        busy.value = true; err.value = null
        try { block() } catch (e: Exception) { err.value = VaultOps.errText(e) }
        busy.value = false
    }
    fun openList(l: Vault.VList) = run { entries.value = ops.open(l).items; cur.value = l }

    LaunchedEffect(Unit) {
        if (setUp.value == null) setUp.value = runCatching { ops.overview()["vault"].o() != null }.getOrNull()
        // Biometric unlock is tried once, only when the vault is set up, locked and a saved one exists.
        if (setUp.value == true && !open.value && v.bioSaved()) {
            busy.value = true
            try { open.value = v.unlockBio(c.activity) } catch (e: Exception) { err.value = vaultFailText(e) }
            busy.value = false
        }
    }

    Column(Modifier.fillMaxSize().background(p.bgBrush).systemBarsPadding().imePadding()) {
        TopBar(cur.value?.name ?: "Vault", subtitle = if (open.value) "Open · Locks After 15 Min" else "Locked", onBack = {
            if (cur.value != null) { cur.value = null; entries.value = emptyList() } else onBack()
        }) {
            if (open.value) TextButton(onClick = { run { lockVault(v, open, cur) } }) { Text("LOCK") }
        }
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            if (setUp.value == false) {
                Text("Set Up Your Vault", color = p.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(10.dp))
                Row {
                    TextButton(onClick = { mode.value = "lock" }, Modifier.testTag("vaultmode-lock")) {
                        Text("Locked", color = if (mode.value == "lock") p.accent else p.muted)
                    }
                    TextButton(onClick = { mode.value = "enc" }, Modifier.testTag("vaultmode-enc")) {
                        Text("Encrypted", color = if (mode.value == "enc") p.accent else p.muted)
                    }
                }
                Field(p1.value, { p1.value = it }, "Passcode", keyboard = KeyboardType.Password, tag = "vaultset1", isPassword = true)
                Field(p2.value, { p2.value = it }, "Passcode Again", keyboard = KeyboardType.Password, tag = "vaultset2", isPassword = true)
                if (mode.value == "enc") {
                    Field(q.value, { q.value = it }, "Recovery Question", tag = "vaultq")
                    Field(a.value, { a.value = it }, "Answer", tag = "vaulta")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(ack.value, { ack.value = it }, Modifier.testTag("vaultack"))
                    Text("I understand a lost passcode can't be undone.", color = p.text)
                }
                GradButton("Set Up My Vault", enabled = !busy.value) {
                    scope.launch {
                        runVaultSetup(ops, c, { open.value = true; setUp.value = true }, busy, err, p1, p2, mode, q, a, ack)
                    }
                }
            } else if (setUp.value == true && !open.value) {
                Icon(Icons.Filled.Lock, null, Modifier.size(48.dp), tint = p.accent)
                Spacer(Modifier.height(10.dp))
                Text("Enter Your Vault Passcode", color = p.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(12.dp))
                Field(pass.value, { pass.value = it }, "Passcode", keyboard = KeyboardType.Password,
                    contentType = "vaultpass", isPassword = true, onDone = {})
                Spacer(Modifier.height(10.dp))
                GradButton("Unlock", enabled = !busy.value && pass.value.length >= 6) {
                    scope.launch { unlockVault(v, busy, err, pass, open, offerBio, VaultOps::errText) }
                }
                if (v.bioSaved()) {
                    Spacer(Modifier.height(10.dp))
                    OutlineButton(v.bioLabel(), leading = Icons.Filled.Fingerprint) {
                        scope.launch { try { open.value = v.unlockBio(c.activity) } catch (e: Exception) { err.value = vaultFailText(e) } }
                    }
                }
            } else if (open.value && cur.value == null) {
                if (offerBio.value) {
                    AtCard {
                        Text("Unlock with Your Fingerprint Next Time?", color = p.text, fontWeight = FontWeight.Bold)
                        Row {
                            TextButton(onClick = { scope.launch { runCatching { v.enableBio(c.activity, pass.value) }; offerBio.value = false; pass.value = "" } }) { Text("Turn On", color = p.accent) }
                            TextButton(onClick = { offerBio.value = false; pass.value = "" }) { Text("Not Now", color = p.muted) }
                        }
                    }
                }
                if (v.lists.isEmpty()) VMuted("No Lists in Your Vault Yet.")
                v.lists.forEach { l ->
                    Spacer(Modifier.height(10.dp))
                    AtCard(onClick = { openList(l) }) {
                        Caps(if (l.mode == "enc") "◆ Encrypted" else "◆ Locked", p.accent)
                        Text(l.name, color = p.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                Spacer(Modifier.height(16.dp))
                Field(newList.value, { newList.value = it }, "New List", tag = "vaultnewlist")
                OutlineButton("Add List", enabled = !busy.value) {
                    run { val l = ops.createList(newList.value); newList.value = ""; entries.value = ops.open(l).items; cur.value = l }
                }
            } else if (open.value) {
                val l = cur.value!!
                if (entries.value.isEmpty()) VMuted("Nothing Here Yet")
                entries.value.forEach { e ->
                    Spacer(Modifier.height(10.dp))
                    AtCard {
                        Caps(e.label)
                        Text(e.value, color = p.text, fontSize = 16.sp)
                    }
                }
                Spacer(Modifier.height(16.dp))
                Field(label.value, { label.value = it }, "Label", tag = "ventry-label")
                Field(value.value, { value.value = it }, "Value", tag = "ventry-value")
                OutlineButton("Add Entry", enabled = !busy.value) {
                    run {
                        ops.saveEntry(l, null, label.value, value.value)
                        label.value = ""; value.value = ""
                        entries.value = ops.open(l).items
                    }
                }
            }
            if (busy.value) { Spacer(Modifier.height(12.dp)); LinearProgressIndicator(Modifier.fillMaxWidth(), color = p.accent) }
            err.value?.let { Spacer(Modifier.height(12.dp)); Text(it, color = p.danger) }
        }
    }
}
