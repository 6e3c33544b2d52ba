/*
 * Draws the notification centre from one state map that notifCentreLoad fills, raising gen on each
 * load so an older, slower answer cannot overwrite a newer one. The column only reads that map.
 * Each action sets dlg, and the single when block after the column draws whichever dialog dlg
 * names, so at most one dialog is open at a time. Requests go through ncCall, which turns failures
 * into toasts and leaves dlg unchanged, so a dialog whose request failed stays open. WhatsApp
 * linking moves from WaNumber to WaCode, then reloads and opens Pick, where switch changes are
 * collected, sent as PUTs per list and reloaded.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The notification centre: each delivery channel (connect, choose lists, turn all off,
 * disconnect), the Daily Summary emails, and per list which messages go where. State comes from
 * GET /api/notifications; coming back from Telegram re-checks the link.
 */
@Composable
fun NotifCentre(c: Ctx) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded yet. The column shows Loading only while err is also null, so
    // a failed first load shows just the error line.
    val st = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // Shared with notifCentreLoad. Every load increments it and stores its answer or error only if
    // no later load has started since.
    val gen = remember { mutableIntStateOf(0) }
    // Keying LifecycleResumeEffect on this value re-registers the effect whenever it changes, so a
    // resume starts the link check only while a channel key is set here.
    val awaitLink = remember { mutableStateOf<String?>(null) }
    val dlg = remember { mutableStateOf<NcDlg?>(null) }
    val reload: () -> Unit = { scope.launch { reloadNotifs(c, st, err, gen) } }
    // Keyed on c.tick, so the first composition loads and every change of tick loads again.
    LaunchedEffect(c.tick) { notifCentreLoad(c, st, err, gen) }
    // Back from the channel's app: once it is linked, offer the list picker.
    LifecycleResumeEffect(awaitLink.value) {
        awaitLink.value?.let { k -> scope.launch { notifCentreLinkCheck(k, c, st, err, gen, awaitLink, dlg) } }
        NotifCentreOnPauseOrDispose(this)
    }
    val state = st.value
    Column(Modifier.fillMaxWidth().testTag("nc"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ErrLine(err.value)
        // return@Column leaves only the column body, so the dialog block after it still runs while
        // loading.
        if (state == null) { if (err.value == null) Loading(); return@Column }
        val lists = jobjs(state["lists"])
        for (k in NotifRules.channels(state)) {
            val ch = NotifRules.ch(state, k)
            val lab = NotifRules.label(k)
            Column(Modifier.fillMaxWidth().testTag("nc-$k"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(lab, color = p.text, fontWeight = FontWeight.Bold)
                NotifRules.note(k, ch)?.let { Small(it) }
                when {
                    NotifRules.usable(ch) -> {
                        Small(s(ch["phone"])?.let { "Connected: $it" } ?: "Connected")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            RowBtn("Choose Lists", tag = "nc-pick-$k") { dlg.value = NcDlg.Pick(k) }
                            // Shown only when some list already has one of this channel's kinds
                            // on. For push, for example, that means any list with "added" or
                            // "remind" on for push.
                            if (NotifRules.anyOn(lists, k, ncKinds(k))) RowBtn("Turn All Off", tag = "nc-off-$k") { dlg.value = NcDlg.Off(k) }
                            // Push never gets a remove button, and WhatsApp's is labelled Remove
                            // instead of Disconnect.
                            if (k != "push") RowBtn(if (k == "whatsapp") "Remove" else "Disconnect", BtnKind.TextDanger, "nc-rm-$k") { dlg.value = NcDlg.Remove(k) }
                        }
                    }
                    !truthy(ch["available"]) || !NotifRules.allowed(ch) -> {}
                    k == "push" -> Small("Turn on notifications on this phone first.")
                    k == "whatsapp" -> RowBtn("Add Your Number", tag = "nc-link-$k") { dlg.value = NcDlg.WaNumber }
                    else -> RowBtn("Connect $lab", tag = "nc-link-$k") { scope.launch { notifCentreOpenLink(c, k, lab, awaitLink) } }
                }
            }
            HRule()
        }
        // Email is handled outside the channel loop and carries only the "daily" kind, so its
        // block offers no connect or remove buttons.
        val email = NotifRules.ch(state, "email")
        if (truthy(email["available"])) Column(Modifier.fillMaxWidth().testTag("nc-email"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Daily Summary Emails", color = p.text, fontWeight = FontWeight.Bold)
            s(email["address"])?.let { Small("To $it") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RowBtn("Choose Lists", tag = "nc-pick-email") { dlg.value = NcDlg.Pick("email") }
                if (NotifRules.anyOn(lists, "email", listOf("daily"))) RowBtn("Turn All Off", tag = "nc-off-email") { dlg.value = NcDlg.Off("email") }
            }
        }
    }
    when (val d = dlg.value) {
        null -> {}
        is NcDlg.Off -> AlertDialog(
            onDismissRequest = { dlg.value = null },
            modifier = Modifier.testTag("nc-off-dlg"),
            title = { Text("Turn Off ${ncWhat(d.ch)}?") },
            text = { Text(NotifRules.offText(d.ch)) },
            confirmButton = { DangerBtn({ scope.launch { notifCentreTurnOff(c, d, ncWhat(d.ch), reload, dlg) } }, Modifier.testTag("nc-off-ok")) { Text("Turn Off") } },
            dismissButton = { DlgBtn({ dlg.value = null }, content = ncDialogCancelLabel) },
        )
        is NcDlg.Remove -> AlertDialog(
            onDismissRequest = { dlg.value = null },
            modifier = Modifier.testTag("nc-rm-dlg"),
            title = { Text(if (d.ch == "whatsapp") "Remove Your WhatsApp Number?" else "Disconnect ${NotifRules.label(d.ch)}?") },
            text = { Text("Your lists stop sending ${NotifRules.label(d.ch)} messages. You can connect again anytime.") },
            confirmButton = {
                DangerBtn({ scope.launch { removeNotifChannel(c, d, d.ch == "whatsapp", NotifRules.label(d.ch), reload, dlg) } }, Modifier.testTag("nc-rm-ok")) {
                    Text(if (d.ch == "whatsapp") "Remove" else "Disconnect")
                }
            },
            dismissButton = { DlgBtn({ dlg.value = null }, content = ncDialogCancelLabel) },
        )
        is NcDlg.Pick -> NcPick(c, d, lists(state), st, err, gen, dlg)
        NcDlg.WaNumber -> {
            // State remembered inside a when branch is dropped once the branch leaves composition.
            // Reopening this dialog therefore starts with an empty number, and the country is
            // guessed again from the device locale.
            val cc = remember { mutableStateOf(NotifRules.countryGuess(Locale.getDefault().country)) }
            val num = remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { dlg.value = null },
                modifier = Modifier.testTag("nc-wa-dlg"),
                title = { Text("Your WhatsApp Number") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Picks { NotifRules.COUNTRIES.forEach { (code, name) -> Pick("$name $code", cc.value == code) { cc.value = code } } }
                        Field(num.value, { num.value = it }, "Number", KeyboardType.Phone, "nc-wa-num")
                    }
                },
                confirmButton = {
                    DlgBtn({
                        // Built when the button is tapped, from the country code picked at that
                        // moment and the typed number.
                        val phone = NotifRules.fullPhone(cc.value, num.value)
                        // dlg moves to WaCode only if the POST did not throw. On failure ncCall
                        // shows a toast and the number dialog stays open with its input.
                        scope.launch { ncCall(c) { c.app.api.ok("POST", "/api/notifications/whatsapp/link", J.obj("phone" to phone)); dlg.value = NcDlg.WaCode(phone) } }
                    }, Modifier.testTag("nc-wa-send"), enabled = num.value.isNotBlank(), content = sendCodeLabel)
                },
                dismissButton = { DlgBtn({ dlg.value = null }, content = sendCodeCancelLabel) },
            )
        }
        is NcDlg.WaCode -> {
            val code = remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { dlg.value = null },
                modifier = Modifier.testTag("nc-code-dlg"),
                title = { Text("Type the Code") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Small("We sent a code to ${d.phone} on WhatsApp.")
                        // Trimmed on every keystroke, so spaces never reach the verify request.
                        Field(code.value, { code.value = it.trim() }, "Code", KeyboardType.Number, "nc-code")
                    }
                },
                confirmButton = {
                    DlgBtn({
                        scope.launch {
                            ncCall(c) {
                                // The order is needed here. The reload runs only after a
                                // successful verify, and it refreshes st before Pick opens, so the
                                // picker's lists, which are read from st.value, are current. If
                                // verify throws, neither the reload nor the picker runs.
                                c.app.api.ok("POST", "/api/notifications/whatsapp/verify", J.obj("phone" to d.phone, "code" to code.value))
                                notifCentreLoad(c, st, err, gen)
                                dlg.value = NcDlg.Pick("whatsapp")
                            }
                        }
                    }, Modifier.testTag("nc-code-ok"), enabled = code.value.isNotBlank(), content = confirmLabel)
                },
                dismissButton = { DlgBtn({ dlg.value = null }, content = confirmCancelLabel) },
            )
        }
    }
}

/** The lists of the centre's state. */
private fun lists(state: Map<String, Any?>?): List<Map<String, Any?>> = jobjs(state?.get("lists"))

/** What a channel can carry: the phone gets "added" and reminders, email the daily summary. */
private fun ncKinds(ch: String): List<String> = when (ch) {
    "push" -> listOf("added", "remind")
    "email" -> listOf("daily")
    else -> listOf("daily", "remind")
}

/** The messages a channel sends, as the Off dialog and its note name them. */
private fun ncWhat(ch: String): String = if (ch == "email") "Daily Summary Emails" else "${NotifRules.label(ch)} Messages"

/** Runs a channel request, showing its error as a toast. */
private suspend fun ncCall(c: Ctx, block: suspend () -> Unit) {
    // CancellationException is rethrown so that cancelling the scope still stops the coroutine
    // instead of showing a toast.
    try { block() } catch (e: Exception) { if (e is CancellationException) throw e; c.toast(c.errText(e)) }
}

/** Which lists send [NcDlg.Pick.ch] what; Save writes each changed list. Telegram also offers a test. */
@Composable
private fun NcPick(
    c: Ctx, d: NcDlg.Pick, lists: List<Map<String, Any?>>, st: MutableState<Map<String, Any?>?>,
    err: MutableState<String?>, gen: MutableIntState, dlg: MutableState<NcDlg?>,
) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    // The text plus a flag. When the flag is true, the line is drawn in the danger colour.
    val tgMsg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val tgSending = remember { mutableStateOf(false) }
    // (list id, kind) → on, for the switches changed here.
    val changed = remember { mutableStateMapOf<Pair<Long, String>, Boolean>() }
    // Keyed on d, so it runs again when the picker is reopened with a different dialog value.
    LaunchedEffect(d) { notifCentreTelegramLine(c, st, err, gen, d, tgMsg) }
    val kinds = ncKinds(d.ch)
    AlertDialog(
        onDismissRequest = { dlg.value = null },
        modifier = Modifier.testTag("nc-pick-dlg"),
        title = { Text(NotifRules.label(d.ch)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (lists.isEmpty()) Small("No lists yet.")
                for (l in lists) {
                    // Lists without a readable id show no name and no switches.
                    val id = long_(l["id"]) ?: continue
                    Text(s(l["name"]) ?: "", color = p.text, fontWeight = FontWeight.Bold)
                    for (k in kinds) {
                        // A switch the user has touched wins. Otherwise the value is read as
                        // l[kind][channel]. For list 5 in the email picker, "daily" reads
                        // changed[5 to "daily"], or else truthy(l["daily"]["email"]).
                        val on = changed[id to k] ?: truthy(o(l[k])?.get(d.ch))
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(ncKindLabel(k, l), Modifier.weight(1f), color = p.muted)
                            // Every toggle is recorded, even one that returns a switch to its
                            // loaded value, so that entry is still sent on Save.
                            Switch(on, { changed[id to k] = it }, Modifier.testTag("nc-sw-$id-$k"))
                        }
                    }
                }
                if (d.ch == "telegram") {
                    tgMsg.value?.let { (m, bad) -> Text(m, color = if (bad) p.danger else p.muted, modifier = Modifier.testTag("nc-tg-msg")) }
                    // tgSending is set before the launch, so the button is disabled at once and a
                    // quick second tap cannot start another test.
                    RowBtn("Send a Test", tag = "nc-tg-test", enabled = !tgSending.value) {
                        tgSending.value = true
                        scope.launch { notifCentreTelegramTest(c, tgMsg, tgSending, st, err, gen) }
                    }
                }
            }
        },
        confirmButton = {
            DlgBtn({
                scope.launch {
                    ncCall(c) {
                        // Grouping by list id gives one PUT per list carrying all its changed
                        // kinds. For example, (5, daily) on, (5, remind) off and (8, daily) on
                        // give two PUTs: list 5 with two keys and list 8 with one. Each key is
                        // named by NotifRules.putKey.
                        for ((id, ks) in changed.entries.groupBy({ it.key.first }, { it.key.second to it.value }))
                            c.w("PUT", "/api/notifications/lists/$id", J.obj().apply { ks.forEach { (k, v) -> put(NotifRules.putKey(k, d.ch), v) } })
                        // Cleared only after every PUT has succeeded. If one throws, all changes
                        // stay here, and the next Save also resends those that were already
                        // written.
                        changed.clear()
                        notifCentreLoad(c, st, err, gen)
                        // Only the Telegram picker can stay open after saving. If savedLine
                        // returns a line, it shows as a normal message; otherwise the dialog
                        // closes with a "Saved" note.
                        val line = if (d.ch == "telegram") st.value?.let { NotifRules.savedLine(jobjs(it["lists"])) } else null
                        if (line != null) tgMsg.value = line to false
                        else { dlg.value = null; c.note("Saved") }
                    }
                }
            }, Modifier.testTag("nc-pick-save"), content = saveLabel)
        },
        dismissButton = { DlgBtn({ dlg.value = null }, content = saveCancelLabel) },
    )
}

/** A switch's label: the daily summary carries its hour. */
private fun ncKindLabel(kind: String, l: Map<String, Any?>): String = when (kind) {
    "daily" -> "Daily Summary at " + NotifRules.hour((long_(l["hour"]) ?: 7L).toInt())
    "added" -> "When Items Are Added"
    else -> "Reminders"
}
