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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.obbetro.app.Vault
import kotlinx.coroutines.launch

@Composable
fun VaultScreen(vault: Vault, activity: FragmentActivity, onBack: () -> Unit) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    // This is a snapshot of vault.open taken when the screen is first composed. After that it
    // changes only through this screen's unlock and lock actions.
    var open by remember { mutableStateOf(vault.open) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var pass by remember { mutableStateOf("") }
    var openList by remember { mutableStateOf<Vault.VList?>(null) }
    var entries by remember { mutableStateOf<List<Vault.Entry>>(emptyList()) }
    var offerBio by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current

    // Exceptions without a message fall back to toString(), so err is never blank.
    fun failText(e: Exception): String = e.message ?: e.toString()

    fun loadEntries(l: Vault.VList) = scope.launch {
        busy = true; err = null
        try { entries = vault.fetchEntries(l) } catch (e: Exception) { err = failText(e) }
        busy = false
    }
    // The passcode is kept after a successful unlock because the fingerprint offer may still pass
    // it to enableBio. It is cleared only when that offer is answered.
    fun attemptOpen() = scope.launch {
        busy = true; err = null
        try {
            vault.unlock(pass)
            open = true
            // The fingerprint offer appears only when no biometric unlock is saved yet.
            if (!vault.bioSaved()) offerBio = true
        } catch (e: Exception) { err = failText(e) }
        busy = false
    }
    // Unlike the automatic attempt, a manual fingerprint tap does not set busy, so the Unlock
    // button stays usable meanwhile.
    fun tryBio() = scope.launch {
        try { open = vault.unlockBio(activity) } catch (e: Exception) { err = failText(e) }
    }

    // Try biometric unlock once when the screen opens locked
    LaunchedEffect(Unit) {
        // This runs once per screen entry. It is skipped when the vault is already open or no
        // biometric unlock is saved, so the prompt is never shown unasked.
        if (open || !vault.bioSaved()) return@LaunchedEffect
        busy = true
        try { open = vault.unlockBio(activity) } catch (e: Exception) { err = failText(e) }
        busy = false
    }

    Column(Modifier.fillMaxSize().background(p.bgBrush).systemBarsPadding().imePadding()) {
        // Back first closes an open list and drops its entries. It leaves the screen only from the
        // list overview.
        TopBar(openList?.name ?: "Vault", subtitle = if (open) "Open · Locks After 15 Min" else "Locked", onBack = {
            if (openList != null) { openList = null; entries = emptyList() } else onBack()
        }) {
            // Locking also closes any open list, so no entries stay reachable behind the locked
            // view.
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
                // Unlock is enabled only for passcodes of at least 6 characters and while no call
                // is running.
                GradButton("Unlock", enabled = !busy && pass.length >= 6) { attemptOpen() }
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
                            // Failure of enableBio is swallowed. The offer is dismissed and the
                            // passcode cleared whether or not it succeeds, so the passcode is not
                            // left in state.
                            TextButton(onClick = { scope.launch { runCatching { vault.enableBio(activity, pass) }; offerBio = false; pass = "" } }) { Text("Turn On", color = p.accent) }
                            TextButton(onClick = { offerBio = false; pass = "" }) { Text("Not Now", color = p.muted) }
                        }
                    }
                }
                if (vault.lists.isEmpty()) Text("No Lists in Your Vault Yet. Add Them on vaultapp.example.", color = p.muted)
                vault.lists.forEach { l ->
                    Spacer(Modifier.height(10.dp))
                    AtCard(onClick = { openList = l; loadEntries(l) }) {
                        // Only mode "enc" is labelled Encrypted; every other mode shows as Locked.
                        Caps(if (l.mode == "enc") "◆ Encrypted" else "◆ Locked", p.accent)
                        Text(l.name, color = p.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            } else {
                if (entries.isEmpty()) Text("Nothing Here Yet", color = p.muted)
                entries.forEach { e ->
                    Spacer(Modifier.height(10.dp))
                    AtCard(onClick = {
                        clipboard.setText(AnnotatedString(e.value))
                        vault.touch()
                    }) {
                        Caps(e.label)
                        Text(e.value, color = p.text, fontSize = 16.sp)
                        Text("Tap to Copy", color = p.muted, fontSize = 11.sp)
                    }
                }
            }
            // Progress and errors sit below whichever view is showing.
            if (busy) { Spacer(Modifier.height(12.dp)); LinearProgressIndicator(Modifier.fillMaxWidth(), color = p.accent) }
            err?.let { Spacer(Modifier.height(12.dp)); Text(it, color = p.danger) }
        }
    }
}
