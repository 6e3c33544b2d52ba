/*
 * Builds the rows of a list's menu and the dialogs some of them open. ListMenuMore picks each row
 * from the list's can_manage, role and kind. A row either runs its action at once through
 * launchAct, or closes the menu and stores the list id and a request name in listAsk. ListAsked,
 * drawn for the same list, reads listAsk back, shows the matching sheet or confirm, and clears
 * listAsk on close. TypeChange holds the picked kind in local state until Change is pressed.
 */
package com.obbetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obbetro.app.ui.AddedRules
import com.obbetro.app.ui.AlertDialog
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.DangerBtn
import com.obbetro.app.ui.DeleteListForever
import com.obbetro.app.ui.DlgBtn
import com.obbetro.app.ui.DropdownMenuItem
import com.obbetro.app.ui.KindRules
import com.obbetro.app.ui.ListDangerRules
import com.obbetro.app.ui.ListMessages
import com.obbetro.app.ui.ListTypeChange
import com.obbetro.app.ui.LocalPalette
import com.obbetro.app.ui.Pick
import com.obbetro.app.ui.Picks
import com.obbetro.app.ui.ShareSheet
import com.obbetro.app.ui.Small
import com.obbetro.app.ui.changeCancelLabel
import com.obbetro.app.ui.changeLabel
import com.obbetro.app.ui.nn
import com.obbetro.app.ui.setPlanTogether
import com.obbetro.shared.J
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/**
 * The list menu's rows for sharing, the list's settings and the list itself, each where it applies:
 * the owner's (can_manage) share, type, notify-everyone, tidy, plan-together, archive or restore and
 * delete; anyone's own notify; auto-sort and tidy-now for those who can write; leave for the others.
 * Item settings show on the kinds that hold items ([AddedRules.NO_ADDED] holds the rest). A row that
 * needs a dialog asks for it through [MainActivity.listAsk], and [ListAsked] shows it.
 */
@Composable
internal fun MainActivity.ListMenuMore(c: Ctx, id: Long, list: Map<String, Any?>?, close: () -> Unit) {
    val manage = truthy(list?.get("can_manage"))
    // For kinds in AddedRules.NO_ADDED, items is false, which hides every item setting below.
    val items = s(list?.get("kind")) !in AddedRules.NO_ADDED
    // Write access is any role but "viewer", so a null list also counts as writable.
    val write = list?.get("role") != "viewer"
    // The menu closes before the request is stored, so ListAsked draws the dialog outside the
    // closed menu.
    val ask = { what: String -> close(); listAsk.value = id to what }
    val go = { block: suspend () -> Unit -> close(); launchAct(block) }
    if (manage) MenuRow("Share", "lm-share") { ask("share") }
    if (KindRules.canChange(list, app.session.user?.get("kind") == "child")) MenuRow("Change Type", "lm-type") { ask("type") }
    // Toggle passes the current state and the action asks for the opposite: on sends "added-off",
    // off sends "added-on".
    if (items) Toggle("Notify When Items Are Added", AddedRules.NL_HELP, truthy(list?.get("added_push")), "lm-added") { on ->
        go { listNotifySetting(if (on) "added-off" else "added-on", id) }
    }
    if (items && manage) Toggle("Notify Everyone", AddedRules.NL_ALL_HELP, truthy(list?.get("added_push_default")), "lm-addedall") { on ->
        go { ListActionsAddedAllToggle(if (on) "addedall-off" else "addedall-on", this, id).execute() }
    }
    if (items && manage) Toggle("Tidy Past Days", null, truthy(list?.get("tidy")), "lm-tidy") { on -> go { listTidySetting(if (on) "tidy-off" else "tidy-on", id) } }
    if (items && write) MenuRow("Tidy Now", "lm-tidynow") { go { listTidy(id) } }
    if (items && manage) Toggle("Plan Together", null, truthy(list?.get("plan")), "lm-plan") { on -> go { c.setPlanTogether(id, !on) } }
    // The row hides only when autosort is exactly false; a missing value counts as on.
    if (items && write && list?.get("autosort") != false) MenuRow("Clear What Auto-Sort Learned", "lm-autosort") { ask("autosort") }
    // An archived list offers Restore and any other offers Archive, each asked through its own
    // confirm.
    if (manage) MenuRow(if (truthy(list?.get("archived"))) "Restore" else "Archive", "lm-archive") { ask(if (truthy(list?.get("archived"))) "restore" else "archive") }
    if (manage) MenuRow("Delete", "lm-delete") { ask("delete") }
    // Leave shows only for someone who neither manages nor owns the list.
    if (!manage && list?.get("role") != "owner") MenuRow("Leave List", "lm-leave") { ask("leave") }
}

/**
 * A plain menu row with its label, tagged for tests.
 */
@Composable
private fun MenuRow(label: String, tag: String, onClick: () -> Unit) = DropdownMenuItem({ Text(label) }, onClick, Modifier.testTag(tag))

/** A setting's row: its label and [help], and whether it is On or Off now; a tap turns it the other way. */
@Composable
private fun Toggle(label: String, help: String?, on: Boolean, tag: String, onClick: (Boolean) -> Unit) =
    DropdownMenuItem({
        // Label and help take the spare width, and the On/Off state sits at the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) { Text(label); help?.let { Small(it) } }
            Text(if (on) "On" else "Off", color = LocalPalette.current.muted)
        }
    }, { onClick(on) }, Modifier.testTag(tag))

/** The dialog a list row asked for (share sheet, type change, confirms), for the list [id] only. */
@Composable
internal fun MainActivity.ListAsked(c: Ctx, id: Long, list: Map<String, Any?>?) {
    // listAsk holds the list id and the request name set by the menu rows or by Home's manage act.
    val (lid, what) = listAsk.value ?: return
    // A request for another list is ignored here, so it cannot open over the wrong list's screen.
    if (lid != id) return
    val close = { listAsk.value = null }
    // go clears the request before launching, so the dialog is gone when the action starts.
    val go = { block: suspend () -> Unit -> close(); launchAct(block) }
    val single = ComposableSingletonsMainActivity
    val name = s(list?.get("name")).orEmpty()
    when (what) {
        "share" -> ShareSheet(c, id, list, close)
        "type" -> TypeChange(c, id, list, close)
        "autosort" -> AlertDialog(close, { DlgBtn({ go { listAutosortForget(id) } }, Modifier.testTag("confirm-autosort"), content = single.`lambda-12`) },
            Modifier.testTag("list-confirm"), dismissButton = { DlgBtn(close, content = single.`lambda-13`) },
            title = single.`lambda-14`, text = single.`lambda-15`, confirm = true)
        "archive" -> Confirm(close, single.`lambda-11`, ListDangerRules.archiveBody(name), single.`lambda-10`) {
            DlgBtn({ go { ListActionsArchive(this, id).execute() } }, Modifier.testTag("confirm-archive"), content = single.`lambda-9`)
        }
        "restore" -> Confirm(close, single.`lambda-8`, null, single.`lambda-7`) {
            DlgBtn({ go { ListActionsRestore(this, id, list).execute() } }, Modifier.testTag("confirm-restore"), content = single.`lambda-6`)
        }
        "delete" -> DeleteListForever(list, close) { go { ListActionsDeleteList(this, id, list).execute() } }
        "leave" -> Confirm(close, single.`lambda-5`, ListMessages.leaveBody(name, s(o(list?.get("owner"))?.get("display_name"))), single.`lambda-4`) {
            // After leaving, back() leaves the list's screen; with no list map, one holding only
            // the id is sent.
            DangerBtn({ go { leaveList((list ?: J.obj("id" to id)).nn()); back() } }, Modifier.testTag("confirm-leave"), content = single.`lambda-3`)
        }
        else -> close()
    }
}

/** Change Type: pick one of the kinds this list may switch to, read what the switch keeps, then Change (with undo). */
@Composable
private fun TypeChange(c: Ctx, id: Long, list: Map<String, Any?>?, close: () -> Unit) {
    // Without a signed-in user an empty object is used, so no child rules apply to the choices.
    val user = c.app.session.user ?: J.obj()
    val from = KindRules.value(list)
    // to stays null until a kind is picked, and Change is disabled until then.
    var to by remember { mutableStateOf<String?>(null) }
    AlertDialog(close, {
        // Change closes the dialog, then runs ListTypeChange through c.act with the picked kind
        // and the kind the list had.
        DlgBtn({ to?.let { k -> close(); c.act { ListTypeChange(c, id, k, user, emptyList(), from) } } }, Modifier.testTag("type-change"),
            enabled = to != null, content = changeLabel)
    }, Modifier.testTag("list-type"), dismissButton = { DlgBtn(close, content = changeCancelLabel) },
        title = { Text(to?.let { KindRules.confirmTitle(it, user, emptyList()) } ?: "Change Type") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Picks {
                    // The current kind is left out of the choices, which depend on whether the
                    // user is a child.
                    KindRules.changeChoices(user["kind"] == "child").filter { it != from }.forEach { k ->
                        Pick(KindRules.name(k, user, emptyList()), k == to, "type-$k") { to = k }
                    }
                }
                // What the switch keeps is shown only once a kind is picked.
                to?.let { Text(KindRules.confirmBody(list, it, emptyList()), color = LocalPalette.current.muted) }
            }
        })
}
