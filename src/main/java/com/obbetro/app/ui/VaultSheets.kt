/*
 * Compose sheets and dialogs for a vault: an entry's editor and its action menu, sharing an entry,
 * a list's history, deleting a list, and the vault's settings. Each keeps its form in remembered
 * state and launches suspend helpers into its own coroutine scope, handing them that state (busy,
 * err, status and the fields) so the results they write recompose the UI. The entry editor also
 * shares ops.v with the rest of the vault. It takes any matching parked draft once, on first
 * composition, and it installs its park routine as ops.v.parker for as long as it stays composed.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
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
import com.obbetro.app.VaultCodec
import com.obbetro.app.VaultOps
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * An entry's editor: label and value, saved a moment after typing stops, by Save, and on close;
 * an entry shared with me saves through its share. While it is open the vault's parker keeps its
 * draft and saves it before a lock clears the keys, and a parked draft comes back here.
 */
@Composable
internal fun VEntrySheet(c: Ctx, ops: VaultOps, list: Vault.VList, entry: VaultOps.VEntry, onSaved: () -> Unit) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    // An entry counts as shared with me when it has a from. That picks the title and the shareId a
    // parked draft must carry to be restored.
    val inbound = entry.from != null
    val mutex = remember { Mutex() }
    // This runs only on first composition. A draft is taken only when list id, entry id and
    // shareId all match; for my own entry its shareId must be null. It is cleared from ops.v as it
    // is taken, so it is restored once. Example: a draft for entry 7 of list 3 with no shareId
    // comes back into my own entry 7 of list 3, but not into an inbound entry 7.
    val draft = remember {
        ops.v.draft?.takeIf { it.list == list.id && it.id == entry.id && it.shareId == (if (inbound) entry.shareId else null) }
            ?.also { ops.v.draft = null }
    }
    // The fields start from the draft when there is one, and otherwise from the entry as passed
    // in.
    val label = remember { mutableStateOf(draft?.label ?: entry.label) }
    val value = remember { mutableStateOf(draft?.value ?: entry.value) }
    // The entry as it stands now. It is nullable and handed to every save helper.
    val cur = remember { mutableStateOf<VaultOps.VEntry?>(entry) }
    // The label and value last known to be saved. It starts from the entry, not the draft, so a
    // restored draft compares unequal to it from the start.
    val last = remember { mutableStateOf(listOf(entry.label, entry.value)) }
    val status = remember { mutableStateOf("") }
    val warn = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val gone = remember { mutableStateOf(false) }
    // Reads both fields at the moment it is called. Helpers that hold this lambda therefore see
    // edits made after they were handed it.
    val now = remember { { listOf(label.value, value.value) } }
    val park = remember<suspend () -> Unit> {
        {
            // Park gets two change tests: the first against the entry as it was opened, the second
            // against what was last saved.
            vEntrySheetPark({ now() != listOf(entry.label, entry.value) }, list, inbound, ops, { now() != last.value },
                gone, cur, label, value, mutex, now, last, status, warn)
        }
    }
    // Keyed on Unit, so it registers once per sheet. VEntrySheetDisposable(ops, park) supplies the
    // onDispose.
    DisposableEffect(Unit) { ops.v.parker = park; VEntrySheetDisposable(ops, park) }
    // Keyed on both values, so each keystroke cancels the pending effect and restarts the 1500 ms
    // wait. The flush therefore runs only after 1.5 s with no edit, and once 1.5 s after opening.
    LaunchedEffect(label.value, value.value) { delay(1500); entrySheetFlush(mutex, now, ops, list, last, status, warn, cur) }
    // Closing and Save both launch into the same scope with the same mutex, busy, last and cur.
    // The two paths differ only in the helper they call.
    AtSheet(if (inbound) "Shared Entry" else "Entry", "ventry-sheet",
        { scope.launch { vEntrySheetClose(onSaved, c, busy, mutex, now, ops, list, last, status, warn, cur, gone) } },
        footer = {
            DlgBtn({ scope.launch { vEntrySheetSaveBtn(onSaved, c, busy, mutex, now, ops, list, last, status, warn, cur, gone) } },
                Modifier.testTag("vedit-save"), !busy.value) { Text("Save") }
        }) {
        Field(label.value, { label.value = it }, "Label", tag = "vedit-label")
        Field(value.value, { value.value = it }, "Value", tag = "vedit-value")
        // Hidden while status is empty; warn switches the text to the danger colour.
        if (status.value.isNotEmpty()) Text(status.value, color = if (warn.value) p.danger else p.muted, fontSize = 12.sp)
    }
}

/** An entry's actions: share (not while it waits for its key: sharing writes its content) or delete (with undo) my
 *  own; remove one shared with me, once confirmed. */
@Composable
internal fun VEntryActions(c: Ctx, ops: VaultOps, list: Vault.VList, e: VaultOps.VEntry, onShare: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val removing = remember { mutableStateOf(false) }
    // Setting removing swaps the action menu for the remove confirmation. Dismissing either dialog
    // calls onDone.
    if (removing.value) AlertDialog(onDismissRequest = onDone, confirm = true, title = { Text("Remove ${e.label}?") },
        text = { VMuted("${e.from ?: "Its Owner"} Keeps It. It Leaves Only Your Vault.") },
        confirmButton = {
            DangerBtn({ scope.launch { runVaultAction({ leaveShareAction(ops, e, onDone) }, c) } }, Modifier.testTag("vremove-yes"),
                content = ComposableSingletonsVaultFull.removeDialogRemoveLabel)
        },
        dismissButton = { DlgBtn(onDone, content = ComposableSingletonsVaultFull.removeDialogCloseLabel) })
    else AlertDialog(onDismissRequest = onDone, title = { Text(e.label) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An entry with a from offers only Remove, which first opens the confirmation.
                if (e.from != null) DlgBtn({ removing.value = true }, Modifier.testTag("vact-remove"), content = ComposableSingletonsVaultFull.actionsDialogRemoveLabel)
                else {
                    // Share is left out while e.waiting is set; Delete is shown either way.
                    if (!e.waiting) DlgBtn(onShare, Modifier.testTag("vact-share"), content = ComposableSingletonsVaultFull.actionsDialogShareLabel)
                    DangerBtn({
                        // Each tap hands deleteEntryAction a new Mutex and a new null state, not
                        // any held by this composable.
                        scope.launch { runVaultAction({ deleteEntryAction(Mutex(), ops, list, e, c, onDone, mutableStateOf(null)) }, c) }
                    }, Modifier.testTag("vact-delete"), content = ComposableSingletonsVaultFull.actionsDialogDeleteLabel)
                }
            }
        },
        confirmButton = { DlgBtn(onDone, content = ComposableSingletonsVaultFull.actionsDialogCloseLabel) })
}

/**
 * Sharing an entry: invite someone by email; once shared, its people with where each stands,
 * whether each may edit, and stop sharing with the ones picked or with everyone.
 */
@Composable
internal fun VShareSheet(c: Ctx, ops: VaultOps, list: Vault.VList, e: VaultOps.VEntry, onDone: () -> Unit) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val email = remember { mutableStateOf("") }
    val people = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val picked = remember { mutableStateListOf<Long>() }
    val ack = remember { mutableStateOf(false) }
    // This runs once when the sheet opens, and only if the entry has a shareId; without one the
    // people list stays empty. A failure lands in err.
    LaunchedEffect(Unit) { e.shareId?.let { id -> try { people.value = jobjs(ops.people(id)["people"]) } catch (x: Exception) { err.value = VaultOps.errText(x) } } }
    AtSheet("Share ${e.label}", "vshare", onDone) {
        Field(email.value, { email.value = it }, "Their Email", KeyboardType.Email, "vshare-email")
        OutlineButton("Share", Modifier.testTag("vshare-send"), !busy.value) {
            scope.launch { shareVaultEntry(ops, list, e, { c.note("Shared"); onDone() }, busy, err, email) }
        }
        people.value.forEach { m ->
            val mid = long_(m["id"]) ?: 0L
            val status = s(m["status"])
            AtCard(Modifier.testTag("vperson-$mid")) {
                Text(m["name"]?.toString() ?: "", color = p.text, fontWeight = FontWeight.Bold)
                Small("${VaultCodec.statusText(status)} · ${VaultCodec.statusHint(status)}")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // picked holds the ids of ticked people. Ticking adds an id and unticking
                    // removes it.
                    Checkbox(mid in picked, { if (it) picked += mid else picked -= mid }, Modifier.testTag("vperson-pick-$mid"))
                    val canEdit = truthy(m["can_edit"])
                    // Sends the opposite of the current can_edit. The people state goes along, so
                    // the helper can replace the list.
                    TextButton({ scope.launch { setCanEditAndReport(ops, e, mid, !canEdit, c, people, err) } }, Modifier.testTag("vperson-edit-$mid")) {
                        Text(if (canEdit) "Can Edit" else "Read Only", color = p.accent)
                    }
                }
            }
        }
        // The acknowledgement box and both stop buttons appear only once someone is listed.
        if (people.value.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(ack.value, { ack.value = it }, Modifier.testTag("vstop-ack"))
                Text("They Lose It from Their Vault.", color = p.text)
            }
            Row {
                // Two buttons come from the pairs: false stops for those picked, and true stops
                // for everyone. picked.toList() passes a copy, and ack goes along for the helper
                // to read.
                for ((everyone, name) in listOf(false to "Stop for Those Picked", true to "Stop for Everyone"))
                    TextButton({ scope.launch { stopSharing(ops, list, e, picked.toList(), everyone, c, onDone, busy, err, ack) } },
                        Modifier.testTag(if (everyone) "vstop-all" else "vstop-picked"), !busy.value) { Text(name, color = p.danger) }
            }
        }
        FormError(err.value)
    }
}

/** A list's history, newest first: pick a time to see its entries then, and restore the list to it. */
@Composable
internal fun VHistory(c: Ctx, ops: VaultOps, list: Vault.VList, onRestored: () -> Unit, onClose: () -> Unit) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    // Null until loaded. This separates "not loaded" from "loaded and empty".
    val rows = remember { mutableStateOf<List<Map<String, Any?>>?>(null) }
    val at = remember { mutableStateOf<Long?>(null) }
    val then = remember { mutableStateOf<List<VaultOps.VEntry>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Newest first by SnapshotTimeDescending; a failure leaves rows null and shows in err.
        try { rows.value = jobjs(ops.snapshots(list)["snapshots"]).sortedWith(SnapshotTimeDescending()) } catch (e: Exception) { err.value = VaultOps.errText(e) }
    }
    // Restore is enabled only after a time is picked and while not busy.
    AtSheet("History", "vhistory", onClose, footer = {
        DlgBtn({ scope.launch { restoreSnapshot(ops, list, c, onRestored, busy, err, at) } }, Modifier.testTag("vhistory-restore"),
            at.value != null && !busy.value) { Text("Restore") }
    }) {
        // The empty note shows only for a loaded, empty history, never while rows is null.
        if (rows.value?.isEmpty() == true) VMuted("No Changes to Go Back to Yet.")
        rows.value?.forEachIndexed { i, r ->
            val t = long_(r["t"]) ?: 0L
            // Tapping a card records its time and loads that time's entries into then. The accent
            // marks the card whose time equals at.
            AtCard(Modifier.testTag("vsnap-$i"), accent = if (at.value == t) p.accent else null, onClick = {
                at.value = t
                scope.launch { try { then.value = ops.snapshotAt(list, t) } catch (e: Exception) { err.value = VaultOps.errText(e) } }
            }) {
                Text(fmtWhen(t), color = p.text, fontWeight = FontWeight.Bold)
                Small("${long_(r["n"]) ?: 0L} Entries")
                // Entries show only under the picked card, each value passed through
                // BinderCore.mask.
                if (at.value == t) then.value.forEach { e -> Small("${e.label} · ${BinderCore.mask(e.value)}") }
            }
        }
        FormError(err.value)
    }
}

/** Deleting a vault list, once the box is ticked. */
@Composable
internal fun VDeleteList(ops: VaultOps, list: Vault.VList, onClose: () -> Unit, onDone: () -> Unit) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val ack = remember { mutableStateOf(false) }
    // The Delete button checks busy only; the tick is not tested here but goes to deleteListAction
    // in ack, with busy and err.
    AlertDialog(onDismissRequest = onClose, confirm = true, title = { Text("Delete ${list.name}?") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(ack.value, { ack.value = it }, Modifier.testTag("vdel-ack"))
                    Text("I understand this can't be undone", color = p.text)
                }
                FormError(err.value)
            }
        },
        confirmButton = { DangerBtn({ scope.launch { deleteListAction(ops, list, onDone, busy, err, ack) } }, Modifier.testTag("vdel-yes"), !busy.value) { Text("Delete") } },
        dismissButton = { DlgBtn(onClose) { Text("Cancel") } })
}

/**
 * The vault's settings: a new passcode, the other mode, a backup email for codes, the people I
 * blocked, and the entries I share ([onOpen] opens one's list). [onChanged] reads the overview again.
 */
@Composable
internal fun VaultSettings(c: Ctx, ops: VaultOps, ov: Map<String, Any?>?, onChanged: () -> Unit, onOpen: (Vault.VList) -> Unit) {
    val p = LocalPalette.current
    val v = ops.v
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val old = remember { mutableStateOf("") }
    val p1 = remember { mutableStateOf("") }
    val p2 = remember { mutableStateOf("") }
    val m1 = remember { mutableStateOf("") }
    val m2 = remember { mutableStateOf("") }
    val q = remember { mutableStateOf("") }
    val a = remember { mutableStateOf("") }
    val ack = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val sent = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // A counter that exists only to re-key the blocks effect below. Bumping it reads the blocked
    // people again.
    val rev = remember { mutableIntStateOf(0) }
    val blocks = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val mine = remember { mutableStateOf<List<Pair<Vault.VList, VaultOps.VEntry>>>(emptyList()) }
    // An unblock reads the blocked people again (rev); what I share is read once, as it opens each list.
    LaunchedEffect(rev.intValue) { blocks.value = runCatching { ops.blocks() }.getOrDefault(emptyList()) }
    LaunchedEffect(Unit) { mine.value = ops.myShares() }
    // Backup and unblock actions go through scope.vaultRun with busy and err. The passcode and
    // mode buttons instead hand busy and err to their helpers directly.
    fun run(block: suspend () -> Unit) = scope.vaultRun(busy, err, block)
    // Mode "lock" offers the switch to encrypted, and any other mode offers the switch to locked.
    val toEnc = v.mode == "lock"
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionHead("Change Passcode")
        // ops.idNeedsPass decides both whether the current-passcode field shows and what
        // vaultChangePass is told; its completion callback does nothing.
        val needOld = ops.idNeedsPass
        if (needOld) Field(old.value, { old.value = it }, "Current Passcode", KeyboardType.Password, "vpass-old", true)
        Field(p1.value, { p1.value = it }, "New Passcode", KeyboardType.Password, "vpass-1", true)
        Field(p2.value, { p2.value = it }, "New Passcode Again", KeyboardType.Password, "vpass-2", true)
        OutlineButton("Save Passcode", Modifier.testTag("vpass-save"), !busy.value) {
            scope.launch { vaultChangePass(needOld, ops, v, c, {}, busy, err, p1, p2, old) }
        }
        SectionHead(if (toEnc) "Switch to Encrypted" else "Switch to Locked")
        VMuted(if (toEnc) "Only Your Passcode or Your Recovery Answer Opens It, Here and on the Server."
            else "The Server Keeps It Locked with Your Passcode.")
        Field(m1.value, { m1.value = it }, "New Passcode", KeyboardType.Password, "vmode-1", true)
        Field(m2.value, { m2.value = it }, "New Passcode Again", KeyboardType.Password, "vmode-2", true)
        // Question, answer and the acknowledgement show only for the switch to encrypted. Their
        // states are passed to switchMode either way.
        if (toEnc) {
            Field(q.value, { q.value = it }, "Recovery Question", tag = "vmode-q")
            Field(a.value, { a.value = it }, "Answer", tag = "vmode-a")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(ack.value, { ack.value = it }, Modifier.testTag("vmode-ack"))
                Text("I understand a lost passcode can't be undone.", color = p.text)
            }
        }
        OutlineButton(if (toEnc) "Encrypt My Vault" else "Lock My Vault", Modifier.testTag("vmode-save"), !busy.value) {
            scope.launch { switchMode(ops, c, toEnc, { onChanged() }, busy, err, m1, m2, q, a, ack) }
        }
        SectionHead("Backup Email")
        // Reads the backup address from the overview map. When s gives null, the main-email note
        // shows instead.
        val backup = s(ov?.get("backup"))
        if (backup != null) {
            Text("Codes Can Also Go to $backup", color = p.text)
            OutlineButton("Remove Backup Email", Modifier.testTag("vbackup-remove"), !busy.value) { run { vaultBackupRemove(ops, c, onChanged) } }
        } else ComposableSingletonsVaultFull.mainEmailOnlyNote(this)
        Field(email.value, { email.value = it }, "Backup Email", KeyboardType.Email, "vbackup-email")
        OutlineButton("Send Code", Modifier.testTag("vbackup-send"), !busy.value) { run { vaultBackupSend(ops, email, sent) } }
        // The code field appears once sent holds an address. A successful verify clears sent, code
        // and email, hiding the field again, then reads the overview.
        if (sent.value.isNotEmpty()) {
            VMuted("Code Sent to ${sent.value}.")
            Field(code.value, { code.value = it }, "Code", KeyboardType.Number, "vbackup-code")
            OutlineButton("Verify", Modifier.testTag("vbackup-verify"), !busy.value) {
                run { vaultBackupVerify(ops, c, { sent.value = ""; code.value = ""; email.value = ""; onChanged() }, code) }
            }
        }
        if (blocks.value.isNotEmpty()) SectionHead("Blocked")
        blocks.value.forEach { b ->
            val uid = long_(b["user_id"]) ?: 0L
            val name = b["name"]?.toString() ?: "Someone"
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, Modifier.weight(1f), color = p.text)
                // Passes rev, the key of the blocks effect, along with the name.
                TextButton({ run { vaultUnblock(ops, uid, c, name, rev) } }, Modifier.testTag("vunblock-$uid")) { Text("Unblock", color = p.accent) }
            }
        }
        if (mine.value.isNotEmpty()) SectionHead("Shared by Me")
        // One card per shared entry; tapping it opens the list that holds it.
        mine.value.forEach { (l, e) ->
            AtCard(onClick = { onOpen(l) }) {
                Caps(l.name)
                Text("${e.label} · Shared with ${e.people}", color = p.text)
            }
        }
        FormError(err.value)
    }
}
