/*
 * Shows the sheet for one item of a list page and turns each control into a server action. The
 * item held in open is looked up again in the page's items and snoozed entries, so after a reload
 * the sheet shows the fresh copy. Text, quantity and note are remembered per item id and sent
 * together by Save. Due date, steps, links, estimate, star and the More actions each launch their
 * own request. Snooze, copy, move, section, repeat and repeat-delete are flags in the same
 * composable that draw their dialogs after the sheet, and a viewer sees only the three text
 * fields.
 */
package com.obbetro.app

import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import com.obbetro.app.ui.AtSheet
import com.obbetro.app.ui.BtnKind
import com.obbetro.app.ui.BtnRow
import com.obbetro.app.ui.Caps
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.DatePick
import com.obbetro.app.ui.EstMenu
import com.obbetro.app.ui.EstPicker
import com.obbetro.app.ui.MainListRules
import com.obbetro.app.ui.ReminderPickers
import com.obbetro.app.ui.ItemRules
import com.obbetro.app.ui.MoveDialog
import com.obbetro.app.ui.PlanRules
import com.obbetro.app.ui.Pick
import com.obbetro.app.ui.PlainField
import com.obbetro.app.ui.MoveRules
import com.obbetro.app.ui.MoveSheet
import com.obbetro.app.ui.SortedMove
import com.obbetro.app.ui.AlwaysBuyPins
import com.obbetro.app.ui.TypedAdd
import com.obbetro.app.ui.RepeatRules
import com.obbetro.app.ui.Reorder
import com.obbetro.app.ui.RowBtn
import com.obbetro.app.ui.SnoozeSheet
import com.obbetro.app.ui.disableCounterAndClose
import com.obbetro.app.ui.jobjs
import com.obbetro.app.ui.removeWhoSlot
import com.obbetro.app.ui.saveCounterItem
import com.obbetro.shared.J
import com.obbetro.shared.WhenParser
import com.obbetro.shared.a
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import java.time.LocalTime

/**
 * The item sheet: edit the text, quantity and note (saved together), the due date and time,
 * steps, links, estimate and star (each saved at once), and the item's actions: tomorrow, snooze,
 * extend, counter on/off and goal, copy or move to another list, move to a section, pin, delete;
 * its repeat (set, edit, stop; Delete then deletes the repeat) and who is doing it.
 * [open] holds the item; the sheet shows the item as the reloaded page [d] has it.
 */
@Composable
internal fun MainActivity.ItemSheet(
    c: Ctx,
    listId: Long,
    d: Map<String, Any?>,
    open: MutableState<Map<String, Any?>?>,
    lists: MutableState<List<Map<String, Any?>>?>,
    pins: List<Map<String, Any?>>,
) {
    val first = open.value ?: return
    // If the page no longer has the item, the copy held in open is shown as it is.
    val i = (jobjs(d["items"]) + jobjs(d["snoozed"])).firstOrNull { idEq(it["id"], first["id"]) } ?: first
    // Without a numeric id nothing is shown, since every action below needs the id.
    val id = long_(i["id"]) ?: return
    val list = o(d["list"]) ?: J.obj()
    val sections = jobjs(d["sections"])
    // Any role but "viewer" counts as write access, including a missing role.
    val canWrite = list["role"] != "viewer"
    val counter = truthy(i["counter"])
    val close = { open.value = null }
    // Keyed on id, typed text survives a reload of the same item but resets when another item
    // opens.
    var text by remember(id) { mutableStateOf(s(i["text"]) ?: "") }
    // Whole numbers show without decimals (2.0 gives "2", 2.5 gives "2.5"); a non-number shows as
    // its text.
    var qty by remember(id) { mutableStateOf(i["qty"]?.let { q -> (q as? Number)?.let { if (it.toDouble() % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: q.toString() } ?: "") }
    var noteText by remember(id) { mutableStateOf(s(i["note"]) ?: "") }
    var step by remember(id) { mutableStateOf("") }
    var link by remember(id) { mutableStateOf("") }
    var goal by remember(id) { mutableStateOf(long_(i["count_goal"])?.toString() ?: "") }
    var snooze by remember(id) { mutableStateOf(false) }
    var copy by remember(id) { mutableStateOf(false) }
    var move by remember(id) { mutableStateOf(false) }
    var toSection by remember(id) { mutableStateOf(false) }
    var repeat by remember(id) { mutableStateOf(false) }
    var delRepeat by remember(id) { mutableStateOf(false) }
    // ch is the repeat entry this item belongs to, matched by chore_id; null for a plain item.
    val ch = jobjs(d["chores"]).firstOrNull { idEq(it["id"], i["chore_id"]) }
    // Only changed fields go into the patch. Text is sent only when it is non-empty and new. A
    // comma is read as the decimal point ("1,5" gives 1.5), and qty is sent only when both its
    // text and its number differ, so "2" against a stored 2.0 sends nothing. Quantity text that
    // does not parse, or empty text, sends qty as null. An empty note sends null. The sheet closes
    // first, and an empty patch sends nothing.
    val save = {
        val body = J.obj()
        text.trim().let { t -> if (t.isNotEmpty() && t != s(i["text"])) body["text"] = t }
        val q = qty.trim().replace(',', '.').toDoubleOrNull()
        if (qty.trim() != (i["qty"]?.toString() ?: "") && q != (i["qty"] as? Number)?.toDouble()) body["qty"] = q
        noteText.trim().let { n -> if (n != (s(i["note"]) ?: "")) body["note"] = n.ifEmpty { null } }
        close()
        if (body.isNotEmpty()) launchAct { patchItem(this@ItemSheet, i, body); note("Saved") }
    }
    AtSheet(if (counter) "Counter" else "Task", "itemsheet", close, footer = {
        if (canWrite) BtnRow(Modifier.fillMaxWidth()) {
            RowBtn("Save", BtnKind.Primary, "is-save", onClick = save)
            // Deleting an item of a repeat asks first through DeleteRepeatAsk; a plain item closes
            // and is deleted at once.
            RowBtn("Delete", tag = "is-delete") { if (ch != null) delRepeat = true else { close(); delete(i) } }
        }
    }) {
        PlainField(text, { text = it }, "Text", tag = "is-text")
        if (Reorder.has(list, "qty")) PlainField(qty, { qty = it }, "Quantity", tag = "is-qty", keyboard = KeyboardType.Decimal)
        PlainField(noteText, { noteText = it }, "Note", tag = "is-note")
        // Viewers stop here, so every control below is for writers only.
        if (!canWrite) return@AtSheet

        if (counter) {
            Caps("Goal")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The goal keeps digits only, at most six, so toLongOrNull cannot overflow; an
                // empty goal sends null.
                PlainField(goal, { goal = it.filter(Char::isDigit).take(6) }, "Goal", Modifier.weight(1f), tag = "is-goal", keyboard = KeyboardType.Number)
                RowBtn("Set", tag = "is-goal-save") { launchAct { saveCounterItem(c, id, J.obj("count_goal" to goal.toLongOrNull())); note("Goal saved") } }
            }
            RowBtn("Stop Counting", tag = "is-count-off", modifier = Modifier.fillMaxWidth()) { launchAct { disableCounterAndClose(c, id, close) } }
        } else {
            Caps("Due")
            // Only the first ten characters of due_date are kept, the yyyy-MM-dd day.
            val day = s(i["due_date"])?.take(10)
            val at = ReminderPickers.fromIso(s(i["due_at"]))
            BtnRow(Modifier.fillMaxWidth()) {
                RowBtn(day?.let { MainListRules.fmtDay(it) } ?: "Pick a Date", tag = "is-date") {
                    DatePick.pick("Due Date", day) { nd ->
                        val body = J.obj("due_date" to nd)
                        // A set time is carried onto the new day: 09:30 on the 3rd, moved to the
                        // 5th, becomes the 5th at 09:30.
                        at?.let { body["due_at"] = ReminderPickers.toIso(LocalDate.parse(nd).atTime(it.toLocalTime())) }
                        launchAct { checkDueDate(null, body, i) }
                    }
                }
                RowBtn(at?.let { WhenParser.fmtTime(String.format("%02d:%02d", it.hour, it.minute)) } ?: "Pick a Time", tag = "is-time") {
                    // The picker starts at the set time, or at the next whole hour: 14:20 opens at
                    // 15:00, and 23:20 wraps to 00:00.
                    val t0 = at?.toLocalTime() ?: LocalTime.now().withMinute(0).plusHours(1)
                    TimePickerDialog(this@ItemSheet, { _, h, m ->
                        val when_ = (day?.let { LocalDate.parse(it) } ?: LocalDate.now()).atTime(h, m)
                        launchAct { checkDueDate(null, J.obj("due_date" to when_.toLocalDate().toString(), "due_at" to ReminderPickers.toIso(when_)), i) }
                    }, t0.hour, t0.minute, WhenParser.h24).show()
                }
                // No Date shows only when a day or a time is set, and it clears both together.
                if (day != null || at != null) RowBtn("No Date", tag = "is-nodate") {
                    launchAct { checkDueDate(null, J.obj("due_date" to null, "due_at" to null), i) }
                }
            }

            if (Reorder.has(list, "repeat")) {
                Caps("Repeat")
                // The rule text gets " · Off" when the repeat is not active.
                val rule = ch?.let { RepeatRules.text(o(it["recurrence"]), s(it["time_of_day"])) + if (truthy(it["active"])) "" else " · Off" }
                RowBtn(rule ?: "Does Not Repeat", tag = "is-repeat") { repeat = true }
            }

            Caps("Steps")
            val steps = (a(i["steps"]) ?: emptyList<Any?>()).mapNotNull { o(it) }
            steps.forEachIndexed { n, st ->
                Pick(st["text"].toString(), truthy(st["done"]), "is-step-$n") {
                    // A tap sends the whole step list again with only that step's done flag
                    // flipped; the identity check picks the tapped step even when two steps share
                    // the same text.
                    launchAct { saveSteps(i, steps.map { x -> J.obj().apply { putAll(x); if (x === st) put("done", !truthy(st["done"])) } }.toMutableList()) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                PlainField(step, { step = it }, "New Step", Modifier.weight(1f), tag = "is-step")
                RowBtn("Add", tag = "is-step-add") {
                    // The field is cleared even when it held only spaces, which send nothing.
                    val t = step.trim(); step = ""
                    if (t.isNotEmpty()) launchAct { saveSteps(i, (steps + J.obj("text" to t, "done" to false)).toMutableList()) }
                }
            }

            Caps("Links")
            val rows = ItemRules.linksIn(i)
            rows.forEachIndexed { n, (label, url) ->
                RowBtn("✕ " + ItemRules.chipName(label, url), tag = "is-link-$n") {
                    // Removing a link sends every other row again, dropped by index n.
                    launchAct { patchItem(this@ItemSheet, i, J.obj("links" to ItemRules.linksJson(rows.filterIndexed { k, _ -> k != n }))) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                PlainField(link, { link = it }, "Add a Link", Modifier.weight(1f), tag = "is-link", keyboard = KeyboardType.Uri)
                RowBtn("Add", tag = "is-link-add") {
                    // The new link is run through linksOut with the current rows; over MAX_LINKS
                    // it toasts, and it is sent only when the result grew, so an entry linksOut
                    // leaves out sends nothing.
                    val next = ItemRules.linksOut(rows + ("" to link)); link = ""
                    if (next.size > ItemRules.MAX_LINKS) toast(ItemRules.TOO_MANY)
                    else if (next.size > rows.size) launchAct { patchItem(this@ItemSheet, i, J.obj("links" to ItemRules.linksJson(next))) }
                }
            }

            EstPicker(long_(i["estimate_min"])?.toInt(), EstMenu.prefs(o(meData.value?.get("est"))),
                { m -> launchAct { patchItem(this@ItemSheet, i, J.obj("estimate_min" to m)) } },
                { m -> launchAct { removeCustomEstimate(m) } })
        }

        val slots = PlanRules.slots(i)
        if (slots.isNotEmpty()) {
            Caps("Who's Doing it")
            BtnRow(Modifier.fillMaxWidth()) {
                for (sl in slots) {
                    val uid = long_(sl["user_id"])
                    // A slot user who is not among the list members shows as "Someone".
                    val name = s(jobjs(list["members"]).firstOrNull { idEq(it["user_id"], uid) }?.get("display_name")) ?: "Someone"
                    // removeWhoSlot hands back the updated item, which replaces open to refresh
                    // the sheet; null leaves it as it was.
                    RowBtn("✕ $name", tag = "is-who-$uid") { c.act { c.removeWhoSlot(id, uid) { item -> if (item != null) open.value = item } } }
                }
            }
        }

        Caps("More")
        BtnRow(Modifier.fillMaxWidth()) {
            if (!counter) Pick(if (truthy(i["star"])) "★ Starred" else "☆ Star", truthy(i["star"]), "is-star") {
                launchAct { toggleStar(i, !truthy(i["star"]), open) }
            }
            // Tomorrow is hidden for counters and for items of a repeat.
            if (!counter && i["chore_id"] == null) RowBtn("Tomorrow", tag = "is-tomorrow") { close(); launchAct { moveToTomorrow(i) } }
            RowBtn("Snooze", tag = "is-snooze") { snooze = true }
            // The extend buttons show only while status is "progress".
            if (i["status"] == "progress") {
                RowBtn("+1 Day", tag = "is-extend") { launchAct { extendItem(i, 1) } }
                RowBtn("+3 Days", tag = "is-extend3") { launchAct { extendItem(i, 3) } }
            }
            if (!counter && TypedAdd.countOk(list)) RowBtn("Count It", tag = "is-count-on") { launchAct { enableCounter(i) } }
            // The label follows whether AlwaysBuyPins finds a pin for this item among the page's
            // pins.
            RowBtn(if (AlwaysBuyPins.find(pins, i) != null) "Unpin" else "Pin", tag = "is-pin") { launchAct { pinItem(i, list, pins) } }
            if (sections.isNotEmpty()) RowBtn("Move to Section", tag = "is-section") { toSection = true }
            RowBtn("Copy to List", tag = "is-copy") { copy = true }
            RowBtn("Move to List", tag = "is-move") { move = true }
        }
    }

    if (snooze) SnoozeSheet("Snooze ${i["text"]}", s(i["snoozed_until"]), { snooze = false }, true) { until ->
        snooze = false; close()
        launchAct { snoozeUntil(i, until, s(i["snoozed_until"])) }
    }
    if (copy) MoveDialog(lists.value ?: emptyList(), listId, { copy = false }) { to ->
        copy = false
        launchAct { copyItemToLists(i, listOf(to)) }
    }
    // The move sheet gets the ids of pinned lists, taken from list pins with a numeric ref_id.
    if (move) MoveSheet(1, lists.value, list, pins.filter { it["kind"] == "list" }.mapNotNull { long_(it["ref_id"]) }.toSet(), { move = false },
        onPick = { l -> launchAct { moveItems(listOf(id), { move = false }, close, J.obj("list_id" to l["id"]), lists, list) } },
        onNew = { n ->
            launchAct {
                // A new list is created from the name and the current list, then the item moves
                // into it; an answer without a list sends list_id as null.
                val made = o(w("POST", "/api/lists", MoveRules.newList(n, list))["list"])
                moveItems(listOf(id), { move = false }, close, J.obj("list_id" to made?.get("id")), lists, list)
            }
        })
    if (repeat) RepeatEditor(c, ch, list, s(d["today"]), { b ->
        // A repeat change of an item of a repeat goes to the repeat; a plain item takes it and becomes one.
        val (keep, promote) = RepeatRules.split(i, b)
        // RepeatRules.split decides: without a promote part the item is patched; otherwise
        // promote's "_id" becomes the repeat id and the rest is saved without it.
        if (promote == null) patchItem(this, i, keep) else saveRepeat(this, J.obj("id" to promote["_id"]), promote - "_id")
    }) { repeat = false }
    // After the repeat delete is confirmed, both the question and the sheet close.
    if (delRepeat) DeleteRepeatAsk(i, { delRepeat = false }) { delRepeat = false; close() }
    if (toSection) SortedMove(i, sections, { toSection = false }) { sid ->
        toSection = false
        launchAct { moveItemToSection(i, sid, d) }
    }
}
