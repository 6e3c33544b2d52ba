package com.obbetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.lifecycleScope
import com.obbetro.app.ui.BulkOps
import com.obbetro.app.ui.BulkRules
import com.obbetro.app.ui.ChoreRules
import com.obbetro.app.ui.CrewScreen
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.DangerBtn
import com.obbetro.app.ui.DatePick
import com.obbetro.app.ui.DecisionsScreen
import com.obbetro.app.ui.DlgBtn
import com.obbetro.app.ui.DropdownMenu
import com.obbetro.app.ui.DropdownMenuItem
import com.obbetro.app.ui.ErrLine
import com.obbetro.app.ui.MainListRules
import com.obbetro.app.ui.ItemOps
import com.obbetro.app.ui.ListOptions
import com.obbetro.app.ui.ListPrefsDialog
import com.obbetro.app.ui.ListRules
import com.obbetro.app.ui.ListScreen
import com.obbetro.app.ui.Loading
import com.obbetro.app.ui.LocalPalette
import com.obbetro.app.ui.LockGate
import com.obbetro.app.ui.NameDialog
import com.obbetro.app.ui.Page
import com.obbetro.app.ui.ActivityFeed
import com.obbetro.app.ui.AddedByRules
import com.obbetro.app.ui.ListHeadOps
import com.obbetro.app.ui.MoveRules
import com.obbetro.app.ui.MoveSectionSheet
import com.obbetro.app.ui.MoveSheet
import com.obbetro.app.ui.PlanRow
import com.obbetro.app.ui.AlwaysBuyPins
import com.obbetro.app.ui.Upcoming
import com.obbetro.app.ui.UpcomingPanel
import com.obbetro.app.ui.MoveSorted
import com.obbetro.app.ui.TypedAdd
import com.obbetro.app.ui.Reorder
import com.obbetro.app.ui.Screen
import com.obbetro.app.ui.SectionOps
import com.obbetro.app.ui.SnoozeSheet
import com.obbetro.app.ui.AlertDialog
import com.obbetro.app.ui.canShop
import com.obbetro.app.ui.jobjs
import com.obbetro.app.ui.load
import com.obbetro.app.ui.nameOf
import com.obbetro.shared.J
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import java.util.TimeZone
import kotlinx.coroutines.launch

/** One list, drawn by the screen of its kind; a locked list shows the gate until the vault opens. */
@Composable
internal fun MainActivity.ListRoute(c: Ctx, id: Long) {
    val data = remember(id) { mutableStateOf<Map<String, Any?>?>(null) }
    val err = remember(id) { mutableStateOf<String?>(null) }
    val changed by app.repo.changed.collectAsState()
    LaunchedEffect(id, c.tick, changed) { loadData("/api/lists/$id", data, err) }
    val d = data.value
    val list = o(d?.get("list"))
    val menu: @Composable RowScope.() -> Unit = { ListMenu(c, id, list) }
    when {
        err.value == LOCKED -> LockGate((stack.lastOrNull() as? Screen.Binder)?.name, c, { back() }, { refresh() })
        d == null -> Page("List", onBack = { back() }) { if (err.value != null) ErrLine(err.value) else Loading() }
        list?.get("kind") == "crew" -> CrewScreen(c, id, list, menu)
        list?.get("kind") == "decision" -> DecisionsScreen(c, id, list, menu)
        list?.get("kind") == "shifts" -> ShiftsRoute(c, id, d, menu)
        list?.get("kind") == "vacation" -> VacationRoute(c, id, d, menu)
        list?.get("kind") == "binder" -> BinderRoute(c, id, d, menu)
        else -> ListView(c, id, d, err.value)
    }
}

/** Runs a list action the way every screen action runs: errors toasted, then a reload. */
internal fun MainActivity.launchAct(block: suspend () -> Unit) { lifecycleScope.launch { act(block) } }

/** The list's ⋯ menu: the list-wide actions and the "Just for Me" settings. */
@Composable
internal fun MainActivity.ListMenu(
    c: Ctx, id: Long, list: Map<String, Any?>?, select: (() -> Unit)? = null, addSection: (() -> Unit)? = null,
    repeats: (() -> Unit)? = null,
) {
    var open by remember { mutableStateOf(false) }
    var prefs by remember { mutableStateOf(false) }
    IconButton({ open = true }, Modifier.testTag("listmenu")) { Icon(Icons.Filled.MoreVert, "List Menu", tint = LocalPalette.current.text) }
    DropdownMenu(open, { open = false }, title = list?.get("name")?.toString() ?: "List") {
        val close = { open = false }
        select?.let { f -> DropdownMenuItem({ Text("Select") }, { close(); f() }, Modifier.testTag("lm-select")) }
        addSection?.let { f -> DropdownMenuItem({ Text("Add Section") }, { close(); f() }, Modifier.testTag("lm-section")) }
        addSection?.let { DropdownMenuItem({ Text("Add Day Section") }, { close(); pickDaySection(id) }, Modifier.testTag("lm-daysection")) }
        if (select != null) DropdownMenuItem({ Text("Clear Done") }, { close(); launchAct { listClearChecked(id) } }, Modifier.testTag("lm-clear"))
        if (select != null) DropdownMenuItem({ Text("Save as Template") }, { close(); launchAct { ListActionsSaveTemplate(this@ListMenu, id, list).execute() } }, Modifier.testTag("lm-template"))
        if (select != null) DropdownMenuItem({ Text("History") }, { close(); go(Screen.History(id)) }, Modifier.testTag("lm-history"))
        repeats?.let { f -> DropdownMenuItem({ Text("Repeats") }, { close(); f() }, Modifier.testTag("lm-repeats")) }
        ListMenuMore(c, id, list, close)
        DropdownMenuItem({ Text("Just for Me") }, { close(); prefs = true }, Modifier.testTag("lm-prefs"))
    }
    if (prefs) ListPrefsDialog(c, id, list, s(meData.value?.get("email")) ?: s(app.session.user?.get("email")),
        app.session.user?.get("kind") != "child") { prefs = false }
    ListAsked(c, id, list)
}

/** A dated section: the day is picked, the section takes the day's name. */
private fun MainActivity.pickDaySection(id: Long) {
    DatePick.pick("Day Section", null) { day -> launchAct { AddSection(this, id, day, MainListRules.weekdayName(day))() } }
}

/**
 * The generic list (to-do, grocery, chores and the kinds whose screen this build lacks): builds the
 * option bundles from the activity's actions, draws [ListScreen], and holds its sheets and dialogs.
 */
@Composable
internal fun MainActivity.ListView(c: Ctx, listId: Long, d: Map<String, Any?>, err: String?) {
    val ctx = LocalContext.current
    val list = o(d["list"]) ?: J.obj()
    val items = jobjs(d["items"])
    val sections = jobjs(d["sections"])
    val today = s(d["today"]) ?: LocalDate.now().toString()
    val tz = s(d["timezone"]) ?: TimeZone.getDefault().id
    val canWrite = list["role"] != "viewer"
    val shop = canShop(list)
    val (pinData, _) = c.load("pins", "/api/pins")
    val pins = jobjs(pinData?.get("pins"))
    val (listsData, _) = c.load("lists", "/api/lists")
    val lists = remember(listsData) { mutableStateOf(listsData?.let { jobjs(it["lists"]) + jobjs(it["shared_with_me"]) }) }
    val members = jobjs(list["members"])
    val people = members.map { J.obj("id" to it["user_id"], "display_name" to it["display_name"]) }
    val memberName: (Any?) -> String? = { uid -> members.firstOrNull { idEq(it["user_id"], uid) }?.let { s(it["display_name"]) } }
    val addedBy = J.obj("shared" to (members.size > 1), "by" to J.obj().apply {
        members.forEach { m -> put(m["user_id"].toString(), J.obj("name" to nameOf(m).substringBefore(' '), "full" to nameOf(m))) }
    })

    // Sheets and dialogs of this list.
    val openItem = remember(listId) { mutableStateOf<Map<String, Any?>?>(null) }
    val picking = remember(listId) { mutableStateOf<Set<Long>?>(null) }
    val pending = remember(listId) { mutableStateListOf<String>() }
    val count = remember(listId) { mutableStateOf(false) }
    val sorted = remember { mutableStateOf<Pair<Map<String, Any?>, Long?>?>(null) }
    var addSec by remember { mutableStateOf(false) }
    var renameSec by remember { mutableStateOf<Map<String, Any?>?>(null) }
    var snoozeOf by remember { mutableStateOf<Map<String, Any?>?>(null) }
    var bulkDel by remember { mutableStateOf<Pair<BulkRules.Plan, () -> Unit>?>(null) }
    var bulkMove by remember { mutableStateOf<Pair<List<Long>, () -> Unit>?>(null) }
    var bulkSec by remember { mutableStateOf<Pair<List<Long>, () -> Unit>?>(null) }
    var editRepeat by remember { mutableStateOf<Map<String, Any?>?>(null) }
    var repeats by remember { mutableStateOf(false) }

    // Sections folded on this device, opened again when a move lands in one (MainActivity.uncollapse).
    val sp = remember { prefs() }
    val prefKey = ListRules.collapseKey(me, listId)
    val collapsed = remember(listId) { mutableStateOf(ListRules.parseCollapsed(sp.getString(prefKey, null))) }
    val reopen = expanded.value[list["id"]] ?: expanded.value[listId]
    LaunchedEffect(reopen) {
        if (reopen.isNullOrEmpty()) return@LaunchedEffect
        collapsed.value = collapsed.value - reopen
        sp.edit().putString(prefKey, ListRules.encodeCollapsed(collapsed.value)).apply()
        expanded.value = expanded.value - list["id"] - listId
    }

    val ops = ItemOps(
        tick = { i, to -> launchAct { tickItem(d, i, to, pins) } },
        tomorrow = { i ->
            launchAct {
                @Suppress("UNCHECKED_CAST")
                if (sections.any { it["date"] != null }) listNextDay(d as Map<String, Any>, i as Map<String, Any>, app.repo.online.value)
                else moveItemNextDay(i, listId)
            }
        },
        delete = ItemOpsDeleteRef(this),
        open = { i -> openItem.value = i },
        pin = { i -> launchAct { pinItem(i, list, pins) } },
        count = { i -> launchAct { addOne(i) } },
        swipe = { i -> launchAct { tickItem(d, i, true, pins) } },
        swipeIf = { canWrite },
        pinLabel = { if (AlwaysBuyPins.find(pins, it) != null) "Pinned" else "Pin" },
        pinOf = { AlwaysBuyPins.find(pins, it) },
        countBy = { i, dlt -> launchAct { itemOpsCount(i, dlt) } },
        countWho = { memberName(it["count_by"]) },
        addedBy = { AddedByRules.who(it, addedBy, me) },
        planRow = { i -> PlanRow(i, list, people, me, canWrite) { path, msg -> launchAct { w("POST", path, J.obj()); note(msg) } } },
    )
    val secOps = SectionOps(
        rename = { renameSec = it },
        delete = { sec -> launchAct { deleteSection(this, sec) } },
        move = { sec, dlt -> launchAct { reorderSection(this, sections, sec, dlt, listId) } },
        clear = { sec -> launchAct { ClearCheckedAction(this, listId, sec)() } },
        moveSections = Reorder.canMoveSections(list, app.session.user?.get("is_parent") != false),
        date = { sec -> DatePick.pick("Section Date", s(sec["date"])) { day -> launchAct { SetSectionDate(this, sec, day)() } } },
        top = { sec -> launchAct { SectionMoveAction(this, listId, sections, sec)() } },
        pin = { sec -> launchAct { pinSection(sec, pins) } },
        pinned = { sec -> pins.any { it["kind"] == "section" && idEq(it["ref_id"], sec["id"]) } },
    )
    val bulk = BulkOps(
        delete = { rows, done ->
            val plan = BulkRules.plan(rows)
            when {
                plan.onlyReps -> note(BulkRules.ONLY_REPS)
                plan.ask -> bulkDel = plan to done
                plan.ids.isNotEmpty() -> launchAct { bulkDelete(plan.ids, list); done() }
            }
        },
        move = { ids, done -> bulkMove = ids to done },
        section = if (sections.isNotEmpty()) { ids, done -> bulkSec = ids to done } else null,
        undate = { rows, done -> launchAct { bulkUndate(rows); done() } },
    )
    val pinned = pins.any { it["kind"] == "list" && idEq(it["ref_id"], listId) }
    val g = ListOptions(
        canWrite = canWrite,
        // A line with no section or date phrase comes back as a plain target (no name) for the plain add.
        smart = { v -> TypedAdd.smart(v, d, tz) ?: MainListRules.Target(null, "", null, v) },
        onAddSmart = { t ->
            val text = t.rest
            pending.add(text)
            launchAct { withSavingRow(pending, text) { addLine(listId, t, d, sorted) } }
        },
        onAddSection = { addSec = true },
        today = today,
        memberName = memberName,
        countOK = TypedAdd.countOk(list),
        onAddCount = { v -> pending.add(v); launchAct { withSavingRow(pending, v) { w("POST", "/api/lists/$listId/items", TypedAdd.plainBody(v, d, true).first) } } },
        onAddTimed = { v -> launchAct { openItemAfterAdd(listId, v, d, openItem) } },
        pending = pending.toList(),
        head = ListHeadOps(
            canRename = truthy(list["can_manage"]),
            onRename = { n -> launchAct { w("PATCH", "/api/lists/$listId", J.obj("name" to n)) } },
            onShared = { listAsk.value = listId to "share" },
            pinned = pinned,
            onPin = {
                launchAct {
                    val cur = pins.firstOrNull { it["kind"] == "list" && idEq(it["ref_id"], listId) }
                    if (cur != null) removePinFromList(listId, list["name"].toString(), cur)
                    else pinListHere(this, listId, false, list)
                }
            },
        ),
        feed = { ActivityFeed(list, jobjs(d["activity"])) },
        onWake = { i -> launchAct { unsnoozeItem(i) } },
        onSnoozeChange = { i -> snoozeOf = i },
    )
    ListScreen(
        c, listId, d, g, ops, if (canWrite) secOps else null, bulk, pins, picking, collapsed, sp, prefKey, count, err,
        onOrder = { body -> launchAct { MoveOrderAction(this, listId, body)() } },
        onStartTrip = if (shop) ({ startTrip.value = listId; go(Screen.StartTrip) }) else null,
        markSeen = { key -> launchAct { runCatching { w("POST", "/api/help/seen", J.obj("key" to key)) } } },
        // Only a grown-up who can edit moves or dismisses missed routine tasks.
        onMissed = if (canWrite && app.session.user?.get("kind") != "child") ({ action, ids, time ->
            launchAct { recordMissed(listId, action, ids, time ?: "", s(items.firstOrNull { idEq(it["id"], ids.firstOrNull()) }?.get("text")) ?: "") }
        }) else null,
        extra = {
            val notDue: (Map<String, Any?>) -> Unit = { r -> lifecycleScope.launch { showNotDueYet(r) } }
            UpcomingPanel(Upcoming.upcoming(jobjs(d["chores"]), items), list, canWrite, { memberName(it) ?: "Someone" }, me,
                onEarly = { r ->
                    val early = o(r["early"])
                    val day = s(early?.get("date")) ?: s(r["next_date"]) ?: today
                    launchAct { toggleChoreEarly(r, early != null, day, listId, ChoreRules.earlyWord(list["name"]?.toString())) }
                },
                onNotDue = notDue, onOpen = { r -> editRepeat = r })
        },
    ) {
        ListMenu(c, listId, list, if (canWrite) ({ picking.value = emptySet() }) else null, if (canWrite) ({ addSec = true }) else null,
            if (canWrite && Reorder.has(list, "repeat")) ({ repeats = true }) else null)
    }

    RollPrompt(d, listId, canWrite)
    openItem.value?.let { ItemSheet(c, listId, d, openItem, lists, pins) }
    editRepeat?.let { ch -> RepeatEditor(c, ch, list, today, { b -> saveRepeat(this, ch, b) }) { editRepeat = null } }
    if (repeats) RepeatsSheet(c, listId, d, today) { repeats = false }
    sorted.value?.let { (item, _) ->
        MoveSorted(item, sections, { sorted.value = null }) { sid, _ ->
            sorted.value = null
            launchAct { moveItemToSection(item, sid, d) }
        }
    }
    if (addSec) NameDialog("Add Section", "Section Name", "", { addSec = false }, "Add") { n ->
        addSec = false
        if (n.isNotEmpty()) launchAct { AddSection(this, listId, null, n)() }
    }
    renameSec?.let { sec ->
        NameDialog("Rename Section", "Section Name", sec["name"].toString(), { renameSec = null }) { n ->
            renameSec = null
            if (n.isNotEmpty()) launchAct { renameSection(sec, n) }
        }
    }
    snoozeOf?.let { i ->
        SnoozeSheet("Snooze ${i["text"]}", s(i["snoozed_until"]), { snoozeOf = null }, true) { until ->
            snoozeOf = null
            launchAct { snoozeUntil(i, until, s(i["snoozed_until"])) }
        }
    }
    bulkDel?.let { (plan, done) ->
        AlertDialog(
            onDismissRequest = { bulkDel = null },
            modifier = Modifier.testTag("bulkdel"),
            title = { Text(plan.title) },
            text = { Text(plan.body) },
            confirmButton = { DangerBtn({ bulkDel = null; launchAct { bulkDelete(plan.ids, list); done() } }, Modifier.testTag("bulkdel-ok")) { Text("Delete") } },
            dismissButton = { DlgBtn({ bulkDel = null }) { Text("Cancel") } },
        )
    }
    bulkMove?.let { (ids, done) ->
        val close = { bulkMove = null }
        val pinnedLists = pins.filter { it["kind"] == "list" }.mapNotNull { long_(it["ref_id"]) }.toSet()
        MoveSheet(ids.size, lists.value, list, pinnedLists, close,
            onPick = { l -> launchAct { moveItems(ids, close, done, J.obj("list_id" to l["id"]), lists, list) } },
            onNew = { n ->
                launchAct {
                    val made = o(w("POST", "/api/lists", MoveRules.newList(n, list))["list"])
                    moveItems(ids, close, done, J.obj("list_id" to made?.get("id")), lists, list)
                }
            })
    }
    bulkSec?.let { (ids, done) ->
        val after = remember { mutableStateOf(done) }
        MoveSectionSheet(ids.size, sections, ListRules.noSecName(list), MoveRules.at(items, ids), { bulkSec = null }) { sid, n ->
            bulkSec = null
            launchAct { moveListSection(listId, ids, sid, n, after) }
        }
    }
}

/** Adds one typed line: a routed line (section or date phrase, repeat) as is, a plain one with the
 *  auto-sort guess; a guessed section is said, with a Move to put it elsewhere. */
internal suspend fun MainActivity.addLine(id: Long, t: MainListRules.Target, d: Map<String, Any?>, sorted: MutableState<Pair<Map<String, Any?>, Long?>?>) {
    if (t.name.isNotEmpty() || t.sectionId != null || t.repeat != null) { addItemToList(id, t, d); return }
    val (body, guess) = TypedAdd.plainBody(t.rest, d, false)
    val made = o(w("POST", "/api/lists/$id/items", body)["item"])
    if (guess == null || made == null) return
    lifecycleScope.launch {
        val r = snack.showSnackbar("Sorted into ${guess.name}", "Move", duration = androidx.compose.material3.SnackbarDuration.Long)
        if (r == androidx.compose.material3.SnackbarResult.ActionPerformed) sorted.value = made to guess.id
    }
}

/**
 * Ticks or unticks an item. A tick says what it finished ([MainListRules.tickToast]) with an undo, and
 * celebrates a section or the whole list it leaves with nothing open, once a day each.
 */
internal suspend fun MainActivity.tickItem(d: Map<String, Any?>, i: Map<String, Any?>, to: Boolean, pins: List<Map<String, Any?>>) {
    w("PATCH", "/api/items/${i["id"]}", J.obj("checked" to to))
    if (!to) return
    val list = o(d["list"])
    val lid = long_(list?.get("id")) ?: return
    val today = s(d["today"])
    val items = MainListRules.visible(jobjs(d["items"]), today)
    val sections = jobjs(d["sections"])
    val shop = canShop(list)
    val (msg, ms) = MainListRules.tickToast(i, items, sections, today, MainListRules.unpins(i, pins, shop), shop, Reorder.routine(list))
    undoFor(msg, ms) { w("PATCH", "/api/items/${i["id"]}", J.obj("checked" to false)) }
    fun open(x: Map<String, Any?>) = !idEq(x["id"], i["id"]) && !truthy(x["checked"]) && !truthy(x["counter"]) && x["chore_status"] != "expired"
    val day = today ?: LocalDate.now().toString()
    val sec = sections.firstOrNull { idEq(it["id"], i["section_id"]) }
    when {
        items.none(::open) -> if (!Cele.celebratedSec(this, lid, 0L, day)) Cele.fire(this, CeleRules.Big("list", list?.get("name")?.toString() ?: "", 0))
        sec != null && items.none { open(it) && idEq(it["section_id"], sec["id"]) } ->
            if (!Cele.celebratedSec(this, lid, long_(sec["id"]) ?: 0L, day)) Cele.fire(this, CeleRules.Big("section", sec["name"].toString(), 0))
    }
}

/** Pins an item (with undo), or takes its pin off. */
internal suspend fun MainActivity.pinItem(i: Map<String, Any?>, list: Map<String, Any?>, pins: List<Map<String, Any?>>) {
    val name = i["text"].toString()
    val cur = AlwaysBuyPins.find(pins, i)
    if (cur != null) pinToggle(this, i, name, AlwaysBuyPins.always(list), cur)
    else pinNow(this, i, false, name, AlwaysBuyPins.always(list))
}

/** Pins a section (with undo), or takes its pin off. */
internal suspend fun MainActivity.pinSection(sec: Map<String, Any?>, pins: List<Map<String, Any?>>) {
    val name = sec["name"].toString()
    val cur = pins.firstOrNull { it["kind"] == "section" && idEq(it["ref_id"], sec["id"]) }
    if (cur != null) { UnpinAction(this, sec, name, cur)(); return }
    PinUndoAction(this, sec, J.obj())()
    undo(AlwaysBuyPins.onMsg(name, false)) { removePinnedSection(sec) }
}

/** Deletes the picked items; the undo puts them back. */
internal suspend fun MainActivity.bulkDelete(ids: List<Long>, list: Map<String, Any?>) {
    val r = w("POST", "/api/items/bulk-delete", J.obj("ids" to ids.toMutableList()))
    val gone = (com.obbetro.shared.a(o(r["undo"])?.get("ids")) ?: ids).toMutableList<Any?>()
    undo(BulkRules.deletedMsg(long_(r["deleted"]) ?: gone.size.toLong())) { restoreItems(gone, list["name"].toString()) }
}

/** Takes the due date off the picked items that have one; the undo puts the dates back. */
internal suspend fun MainActivity.bulkUndate(rows: List<Map<String, Any?>>) {
    val ids = BulkRules.dated(rows)
    if (ids.isEmpty()) { note(BulkRules.NONE_DATED); return }
    val r = w("POST", "/api/items/bulk-date", J.obj("ids" to ids.toMutableList(), "due_date" to null))
    val rec = o(r["undo"])
    val msg = BulkRules.undatedMsg(long_(r["changed"]) ?: ids.size.toLong())
    if (rec == null) note(msg) else undo(msg) { undoBulkDate(rec) }
}
