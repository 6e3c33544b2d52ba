/*
 * Runs the private vault screen from one composable whose MutableState values choose the body: the
 * set-up form, the passcode gate, settings, the index of lists and invites, or one list's entries.
 * Menus, dialogs and sheets are drawn after the main column so they sit over it. Vault calls go
 * through run, which uses vaultRun so busy and err follow them. Effects read the overview and try
 * fingerprint unlock on entry, close every view when the vault locks itself, and load sharing and
 * the inbox on opening; VEntryRow draws one entry.
 */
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
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.app.Vault
import com.obbetro.app.VaultOps
import com.obbetro.shared.o
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The private vault (#/private): set it up (mode and passcode), unlock and lock it, and, once
 * open, its lists (make, rename, delete with undo, history) and their entries (add, edit, reveal,
 * copy, delete with undo, share), entries shared with you (accept, decline, block, leave), and
 * its settings ([VaultSettings]). Forgot Passcode resets it by a mailed code.
 */
@Composable
fun VaultFull(c: Ctx, onBack: () -> Unit) {
    val p = LocalPalette.current
    val v = c.app.vault
    // Keyed on the vault object, so a new Vault gets its own VaultOps.
    val ops = remember(v) { VaultOps(c.app, v) }
    val scope = rememberCoroutineScope()
    // Seeded from v.open once. After that it changes only through the unlock, set-up, forgot and
    // lock paths and the locks effect below.
    val open = remember { mutableStateOf(v.open) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val pass = remember { mutableStateOf("") }
    val offerBio = remember { mutableStateOf(false) }
    // cur is the list being viewed, and opened is what ops.open returned for it; null opened with
    // a non-null cur means its read has not finished.
    val cur = remember { mutableStateOf<Vault.VList?>(null) }
    val opened = remember { mutableStateOf<VaultOps.Opened?>(null) }
    // The overview: whether a vault is set up (null until read), and the emails its codes go to.
    val overview = remember { mutableStateOf<Map<String, Any?>?>(null) }
    // An open vault must already be set up, so it starts true; otherwise null until the overview
    // is read. While null and locked, none of the body branches match, and only progress or an
    // error shows.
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
    // What stands over the screen: settings, the forgot sheet, the list's menu and its dialogs, an
    // entry's sheets, an invite's list pick.
    val settings = remember { mutableStateOf(false) }
    val forgot = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    // Empty means no dialog; otherwise "rename", "history" or "delete", set from the list menu.
    val dialog = remember { mutableStateOf("") }
    // Each non-null value opens one sheet: editing the entry editor, acting the entry's actions,
    // sharing the share sheet, accepting the pick of a list for an invite.
    val editing = remember { mutableStateOf<VaultOps.VEntry?>(null) }
    val acting = remember { mutableStateOf<VaultOps.VEntry?>(null) }
    val sharing = remember { mutableStateOf<VaultOps.VEntry?>(null) }
    val accepting = remember { mutableStateOf<VaultOps.Invite?>(null) }
    // Entries shared with me, waiting for an answer; why sharing is off, when it is.
    val inbox = remember { mutableStateOf<List<VaultOps.Invite>>(emptyList()) }
    val sharingOff = remember { mutableStateOf<String?>(null) }
    val sharePass = remember { mutableStateOf("") }

    // Launched in the screen's remembered scope, so work still running is cancelled when the
    // screen leaves composition.
    fun run(block: suspend () -> Unit) = scope.vaultRun(busy, err, block)
    // cur is set only after ops.open returns, so a failed read leaves the index shown with the
    // error under it.
    fun openList(l: Vault.VList) = run { opened.value = ops.open(l); cur.value = l }
    // Reads the open list again; a list left meanwhile stays closed.
    fun reload() { val l = cur.value ?: return; run { val o = ops.open(l); if (cur.value?.id == l.id) opened.value = o } }
    // Outside run, so no progress bar shows, and a failure keeps the previous overview without an
    // error.
    fun readOverview() = scope.launch { runCatching { overview.value = ops.overview() } }
    // A failed read empties the inbox instead of showing an error.
    suspend fun readInbox() { inbox.value = runCatching { ops.inbox() }.getOrDefault(emptyList()) }

    // Runs once on entering composition. If the overview read throws, setUp stays null and only
    // the error text shows. setUp is written only while still null, so an already open vault keeps
    // true. An overview with no "vault" object leads to the set-up form.
    LaunchedEffect(Unit) {
        try {
            overview.value = ops.overview()
            if (setUp.value == null) setUp.value = o(overview.value!!["vault"]) != null
        } catch (e: Exception) { err.value = VaultOps.errText(e) }
        // Biometric unlock is tried once, only when the vault is set up, locked and a saved one exists.
        if (setUp.value == true && !open.value && v.bioSaved()) {
            // Set by hand because this call is not wrapped in run.
            busy.value = true
            unlockVaultWithBio(v, c.activity, open, err, ::vaultFailText)
            busy.value = false
        }
    }
    // An automatic lock (idle, or the app stopped) closes all the screen shows.
    val locks by v.locks.collectAsState()
    // Restarts on each value from v.locks. While the vault is still open nothing changes; once it
    // is shut, every view state is cleared so no list, sheet or dialog stays over the gate.
    LaunchedEffect(locks) {
        if (v.open) return@LaunchedEffect
        open.value = false; cur.value = null; opened.value = null; settings.value = false
        menu.value = false; dialog.value = ""; editing.value = null; acting.value = null; sharing.value = null; accepting.value = null
    }
    // Once open: sharing's identity (when not read yet; a list opened meanwhile is read again, so its shared
    // entries open), then the entries shared with me.
    LaunchedEffect(open.value) {
        // Runs again each time open turns true. runCatching lets the inbox still be read when
        // loading the identity fails. A null note from idNote leaves the sharing card hidden.
        if (!open.value) return@LaunchedEffect
        if (v.ident == null) {
            runCatching { ops.loadIdentity() }
            sharingOff.value = if (ops.idNeedsPass) "Type Your Passcode to Turn On Sharing." else ops.idNote
            reload()
        }
        readInbox()
    }
    // A refresh (an undo ran) reads the open list again.
    LaunchedEffect(c.tick) { if (v.open) reload() }

    Column(Modifier.fillMaxSize().background(p.bgBrush).systemBarsPadding().imePadding()) {
        // Title priority: the open list's name, then settings, then Vault. Back steps out in the
        // same order, leaving the screen only from the index.
        TopBar(cur.value?.name ?: if (settings.value) "Vault Settings" else "Vault",
            subtitle = if (open.value) "Open · Locks After 15 Min" else "Locked", onBack = {
                if (cur.value != null) { cur.value = null; opened.value = null } else if (settings.value) settings.value = false else onBack()
            }) {
            // The list menu appears while a list is open and the settings gear on the index;
            // settings itself shows neither.
            if (open.value && cur.value != null) SqIcon(Icons.Filled.MoreVert, "List Menu", tag = "vlist-menu") { menu.value = true }
            else if (open.value && !settings.value) SqIcon(Icons.Filled.Settings, "Vault Settings", tag = "vault-settings") { settings.value = true }
            if (open.value) TextButton(onClick = { run { lockVault(v, open, cur) } }) { Text("LOCK") }
        }
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            // Body branches in order: set-up while setUp is false, the gate while set up but shut,
            // then settings, the index with no list chosen, and the chosen list.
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
                        // On success the vault counts as set up and open, and the overview is read
                        // again so later screens see the new vault.
                        runVaultSetup(ops, c, { open.value = true; setUp.value = true; readOverview() }, busy, err, p1, p2, mode, q, a, ack)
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
                // Example: "12345" keeps Unlock disabled; a sixth character enables it while
                // nothing is busy.
                GradButton("Unlock", enabled = !busy.value && pass.value.length >= 6) {
                    // offerBio is passed in, and the index below reads it to show the fingerprint
                    // offer.
                    scope.launch { unlockVault(v, busy, err, pass, open, offerBio, VaultOps::errText) }
                }
                if (v.bioSaved()) {
                    Spacer(Modifier.height(10.dp))
                    OutlineButton(v.bioLabel(), leading = Icons.Filled.Fingerprint) {
                        scope.launch { unlockVaultWithBio(v, c.activity, open, err, ::vaultFailText) }
                    }
                }
                // The error is cleared before lockGateOverviewLoad runs, and forgot is handed to
                // it. The forgot sheet below opens only if the overview then has a "vault" object.
                TextButton(onClick = { err.value = null; scope.launch { lockGateOverviewLoad(overview, ops, err, forgot) } },
                    Modifier.testTag("vault-forgot")) { Text("Forgot Passcode?", color = p.accent) }
            } else if (open.value && settings.value) {
                VaultSettings(c, ops, overview.value, { readOverview() }) { l -> settings.value = false; openList(l) }
            } else if (open.value && cur.value == null) {
                // unlockBio receives pass, which still holds the typed passcode; Not Now clears it
                // and hides the card.
                if (offerBio.value) {
                    AtCard {
                        Text("Unlock with Your Fingerprint Next Time?", color = p.text, fontWeight = FontWeight.Bold)
                        Row {
                            TextButton(onClick = { scope.launch { unlockBio(v, c, pass, offerBio) {} } }) { Text("Turn On", color = p.accent) }
                            TextButton(onClick = { offerBio.value = false; pass.value = "" }) { Text("Not Now", color = p.muted) }
                        }
                    }
                }
                sharingOff.value?.let { why ->
                    AtCard {
                        VMuted(why)
                        // The passcode field shows only when the identity needs it; otherwise the
                        // card only shows the reason.
                        if (ops.idNeedsPass) {
                            Field(sharePass.value, { sharePass.value = it }, "Passcode", KeyboardType.Password, "vshare-pass", true)
                            OutlineButton("Turn On Sharing", enabled = !busy.value) {
                                // The field and the note are cleared only after turnOnSharing
                                // returns; on failure both stay and err shows why.
                                run { ops.turnOnSharing(sharePass.value); sharePass.value = ""; sharingOff.value = null; readInbox() }
                            }
                        }
                    }
                }
                inbox.value.forEach { inv ->
                    Spacer(Modifier.height(10.dp))
                    AtCard(Modifier.testTag("vinv-${inv.shareId}"), accent = p.accent) {
                        Text(inv.title, color = p.text, fontWeight = FontWeight.Bold)
                        Row {
                            // Accept only opens the list pick; the share is accepted in the sheet
                            // below once a list is chosen.
                            TextButton({ accepting.value = inv }, Modifier.testTag("vinv-accept-${inv.shareId}")) { Text("Accept", color = p.accent) }
                            TextButton({ run { ops.decline(inv.shareId); readInbox() } }, Modifier.testTag("vinv-decline-${inv.shareId}")) { Text("Decline", color = p.muted) }
                            TextButton({ run { ops.block(inv.shareId); c.note("${inv.from} Blocked"); readInbox() } },
                                Modifier.testTag("vinv-block-${inv.shareId}")) { Text("Block", color = p.danger) }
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
                    // The new list opens at once. Its name is cleared only after createList
                    // returns, so a failed call keeps the typed name.
                    run { val l = ops.createList(newList.value); newList.value = ""; opened.value = ops.open(l); cur.value = l }
                }
            } else if (open.value) {
                // This branch is reached only with cur set, since the branch above handles null.
                val l = cur.value!!
                // Own entries come first, then shared ones. While opened is still null the list
                // reads as empty.
                val all = opened.value?.let { it.items + it.shared }.orEmpty()
                if (all.isEmpty()) VMuted("Nothing Here Yet")
                all.forEach { e ->
                    Spacer(Modifier.height(10.dp))
                    VEntryRow(c, ops, e, { editing.value = e }) { acting.value = e }
                }
                Spacer(Modifier.height(16.dp))
                Field(label.value, { label.value = it }, "Label", tag = "ventry-label")
                Field(value.value, { value.value = it }, "Value", tag = "ventry-value")
                OutlineButton("Add Entry", enabled = !busy.value) {
                    run {
                        // A null entry id makes saveEntry add an entry. The list is read again
                        // afterwards so the new entry shows.
                        ops.saveEntry(l, null, label.value, value.value)
                        label.value = ""; value.value = ""
                        opened.value = ops.open(l)
                    }
                }
            }
            // Progress and errors sit under whichever body is shown.
            if (busy.value) { Spacer(Modifier.height(12.dp)); LinearProgressIndicator(Modifier.fillMaxWidth(), color = p.accent) }
            err.value?.let { Spacer(Modifier.height(12.dp)); Text(it, color = p.danger) }
        }
    }

    // Overlays for the open list. They come after the column so they draw over it, and only while
    // the vault is open and a list is chosen.
    val l = cur.value
    if (open.value && l != null) {
        DropdownMenu(menu.value, { menu.value = false }, title = l.name) {
            for ((key, name) in listOf("rename" to "Rename", "history" to "History", "delete" to "Delete"))
                DropdownMenuItem({ Text(name) }, { menu.value = false; dialog.value = key }, Modifier.testTag("vlist-$key"))
        }
        when (dialog.value) {
            "rename" -> NameDialog("Rename List", "List Name", l.name, { dialog.value = "" }) { n ->
                dialog.value = ""
                // cur is replaced by the updated object from v.lists with the same id, so the
                // title shows the new name; first throws if none has that id.
                run { ops.rename(l, n); cur.value = v.lists.first { it.id == l.id } }
            }
            "history" -> VHistory(c, ops, l, { dialog.value = ""; reload() }) { dialog.value = "" }
            "delete" -> VDeleteList(ops, l, { dialog.value = "" }) {
                dialog.value = ""; cur.value = null; opened.value = null
                c.undo("${l.name} Deleted") { ops.undeleteList(l.id) }
            }
        }
        editing.value?.let { e -> VEntrySheet(c, ops, l, e) { editing.value = null; reload() } }
        // The first callback hands the entry from the actions sheet to the share sheet; the second
        // closes and rereads the list.
        acting.value?.let { e -> VEntryActions(c, ops, l, e, { acting.value = null; sharing.value = e }) { acting.value = null; reload() } }
        sharing.value?.let { e -> VShareSheet(c, ops, l, e) { sharing.value = null; reload() } }
    }
    // Sits outside the open-list check, since invites are answered from the index. Choosing a list
    // accepts into it, rereads the inbox and opens that list.
    accepting.value?.let { inv ->
        AtSheet("Add to Which List?", "vaccept", { accepting.value = null }) {
            if (v.lists.isEmpty()) VMuted("Make a List First.")
            v.lists.forEach { to ->
                AtCard(Modifier.testTag("vaccept-${to.id}"), onClick = {
                    accepting.value = null
                    run { ops.accept(to.id, inv.shareId); readInbox(); opened.value = ops.open(to); cur.value = to }
                }) { Text(to.name, color = p.text, fontWeight = FontWeight.Bold) }
            }
        }
    }
    // Shown only when the overview has a "vault" object. Success marks the vault open.
    if (forgot.value) o(overview.value?.get("vault"))?.let { n ->
        VForgot(c, ops, n, overview.value!!, { forgot.value = false }) { forgot.value = false; open.value = true }
    }
}

/** One entry: its label, the value hidden until revealed, copy, and its actions; tapping it edits it when it may be. */
@Composable
private fun VEntryRow(c: Ctx, ops: VaultOps, e: VaultOps.VEntry, onEdit: () -> Unit, onMore: () -> Unit) {
    val p = LocalPalette.current
    val clipboard = LocalClipboardManager.current
    // Keyed on both ids, so a row reused for another entry starts hidden.
    val revealed = remember(e.id, e.shareId) { mutableStateOf(false) }
    // Own entries are tagged by id, shared ones by shareId.
    val tag = e.id?.let { "ventry-$it" } ?: "vshared-${e.shareId}"
    // Waiting entries and ones without edit rights get no tap action.
    AtCard(Modifier.testTag(tag), onClick = if (e.canEdit && !e.waiting) onEdit else null) {
        Caps(e.label)
        if (e.from != null) Small("From ${e.from}") else if (e.people > 0) Small("Shared with ${e.people}")
        Text(if (revealed.value) e.value else BinderCore.mask(e.value), color = p.text, fontSize = 16.sp)
        Row {
            // revealed is read after setRevealed, so ping goes out only when the tap has made it
            // true.
            TextButton({ setRevealed(revealed, !revealed.value); if (revealed.value) c.scope.launch { ops.ping() } }, Modifier.testTag("$tag-reveal")) {
                Text(if (revealed.value) "Hide" else "Reveal", color = p.accent)
            }
            // A shared entry has no id, so the copy uses 0.
            TextButton({ copyEntry(clipboard, Vault.Entry(e.id ?: 0L, e.label, e.value), ops.v); c.note("Copied") }, Modifier.testTag("$tag-copy")) {
                Text("Copy", color = p.accent)
            }
            TextButton(onMore, Modifier.testTag("$tag-more")) { Text("More", color = p.muted) }
        }
    }
}

/** Runs a vault step with [busy] on; a failure shows in [err]. */
internal fun CoroutineScope.vaultRun(busy: MutableState<Boolean>, err: MutableState<String?>, block: suspend () -> Unit) = launch {
    // err is cleared at the start so an old message never sits beside a new run.
    busy.value = true; err.value = null
    try { block() } catch (e: Exception) { err.value = VaultOps.errText(e) }
    // Reached whether block returned or threw an Exception, so the progress bar ends either way.
    busy.value = false
}
