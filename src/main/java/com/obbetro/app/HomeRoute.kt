/*
 * Joins the home, pinned and archived screens and the overlays to the app's list actions.
 * HomeRoute loads the lists (again on every c.tick), the pins and the user, and works out the
 * block layout. It builds a HomeOps whose callbacks run actions through runAct. An action that
 * needs confirming is stored in an ask state, which ListConfirm turns into a dialog and clears on
 * close. HomeOverlays shows the reminders layer and, while quickAdd holds text, the quick-add
 * sheet, which remembers the last list picked. Every unpin goes through unpinPin, which sends list
 * pins and other pins down separate paths.
 */
package com.obbetro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.lifecycleScope
import com.obbetro.app.ui.AlertDialog
import com.obbetro.app.ui.ArchivedScreen
import com.obbetro.app.ui.Ctx
import com.obbetro.app.ui.Design
import com.obbetro.app.ui.DangerBtn
import com.obbetro.app.ui.DeleteListForever
import com.obbetro.app.ui.DlgBtn
import com.obbetro.app.ui.HomeArrange
import com.obbetro.app.ui.HomeArrangeStore
import com.obbetro.app.ui.HomeLayout
import com.obbetro.app.ui.HomeOps
import com.obbetro.app.ui.HomeScreen
import com.obbetro.app.ui.ListDangerRules
import com.obbetro.app.ui.ListMessages
import com.obbetro.app.ui.NewListDialog
import com.obbetro.app.ui.PinnedScreen
import com.obbetro.app.ui.QuickAdd
import com.obbetro.app.ui.RemindersLayer
import com.obbetro.app.ui.Reorder
import com.obbetro.app.ui.Screen
import com.obbetro.app.ui.homeGroups
import com.obbetro.app.ui.jobjs
import com.obbetro.app.ui.load
import com.obbetro.app.ui.nn
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import kotlinx.coroutines.launch

/** The last list a quick add went to. */
private const val QUICK_LAST = "quick:last"

/** Runs a list action as [act] does: errors toasted, then the screen reloads. */
private fun MainActivity.runAct(block: suspend () -> Unit) { lifecycleScope.launch { act(block) } }

/** Home: the lists, pins and blocks, with every home action joined to its action. */
@Composable
internal fun MainActivity.HomeRoute(c: Ctx) {
    // data and err are filled by loadData, not c.load, and the LaunchedEffect keyed on c.tick runs
    // it again whenever the tick changes, so the list answer is fetched afresh.
    val data = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(c.tick) { loadData("/api/lists", data, err) }
    val (pinData) = c.load("home-pins", "/api/pins")
    val (meNow) = c.load("home-me", "/api/me")
    val pins = jobjs(pinData?.get("pins"))
    // The server keeps the layout only for users it gives the design switch (Design.cap).
    val cap = Design.cap.value
    // The layout saved on the server (user.home_layout) is passed with cap, and
    // HomeArrangeStore.current decides which arrangement the screen uses.
    val layout = HomeArrangeStore.current(this, me, HomeArrange.from(o(o(meNow?.get("user"))?.get("home_layout"))), cap)
    val ask = remember { mutableStateOf<Pair<String, Map<String, Any?>>?>(null) }
    val creating = remember { mutableStateOf(false) }
    // The swipe tip shows until its pref is true, and onSwiped sets the pref and hides the tip, so
    // it goes away after the first swipe for good.
    val tip = remember { mutableStateOf(!prefs().getBoolean(ListMessages.SWIPE_TIP_PREF, false)) }
    // Until the first load returns, lists is empty, so an open in that window goes out with a map
    // holding only the id.
    val lists = data.value ?: emptyMap()
    // open looks the list up among own and shared lists and falls back to a bare id map. "manage"
    // stores a share request in listAsk for that list and then opens it. "unpin" does nothing when
    // no list pin matches. Any other act name goes into ask for ListConfirm.
    val ops = HomeOps(
        open = { id -> openList(homeLists(lists).firstOrNull { idEq(it["id"], id) } ?: mapOf("id" to id)) },
        pin = { l, shared -> runAct { pinList(l, shared) } },
        hide = { l -> runAct { hideList(l) } },
        move = { l, d -> runAct { reorderLists(lists.nn(), l, d) } },
        openPin = { openPin(it) },
        pinOrder = { ids -> runAct { savePinOrder(ids) } },
        order = { ids -> runAct { moveListOrder(ids, Reorder.homeIds(homeGroups(lists, me))) } },
        act = { l, a ->
            when (a) {
                "lock" -> runAct { toggleListLock(l) }
                "manage" -> { long_(l["id"])?.let { listAsk.value = it to "share" }; openList(l) }
                "unpin" -> pins.firstOrNull { it["kind"] == "list" && idEq(it["ref_id"], l["id"]) }?.let { p -> runAct { unpinPin(p) } }
                else -> { ask.value = a to l }
            }
        },
        unpin = { p -> runAct { unpinPin(p) } },
        userKind = s(app.session.user?.get("kind")),
        onSwiped = { prefs().edit().putBoolean(ListMessages.SWIPE_TIP_PREF, true).apply(); tip.value = false },
    )
    HomeScreen(c, data.value, err.value, pins, layout, ops, tip.value,
        onArrange = { next ->
            runAct {
                // layout still holds the arrangement from before this change, so the undo below
                // saves the old one back.
                this@HomeRoute.apply(me, cap, next)
                // A move can be undone; a collapse is undone by its own chevron.
                if (next.collapsed == layout.collapsed) undo("Block moved") { saveLayout(layout, me, cap) }
            }
        },
        onShow = { l -> runAct { unhideList(l); note(ListMessages.BACK_HOME) } },
        onNew = { creating.value = true },
        onQuickAdd = { quickAdd.value = "" },
        onWordmark = { lifecycleScope.launch { runCatching { checkUpdatesOnWordmarkTap() } } },
    )
    // creating is cleared before createList starts, so the dialog is gone while the request runs;
    // the people offered come from the lists answer.
    if (creating.value) NewListDialog(c, jobjs(lists["people"]), { creating.value = false }) { body ->
        creating.value = false
        runAct { createList(body) }
    }
    // ListConfirm draws nothing while ask is null.
    ListConfirm(ask)
}

/** Every list of the home answer, shared ones included. */
private fun homeLists(d: Map<String, Any?>): List<Map<String, Any?>> = jobjs(d["lists"]) + jobjs(d["shared_with_me"])

/** Unpins a pin: a list's through [removePinFromList] (re-pinned as it was on undo), anything else through [unpinItem]. */
private suspend fun MainActivity.unpinPin(p: Map<String, Any?>) {
    // The title falls back from label to title to name, and "Pin" when none is a string.
    val title = s(p["label"] ?: p["title"] ?: p["name"]) ?: "Pin"
    val id = long_(p["ref_id"])
    // A list pin whose ref_id is not a number takes the unpinItem path like any other pin.
    if (p["kind"] == "list" && id != null) removePinFromList(id, title, p) else unpinItem(p, title, truthy(p["shared"]))
}

/**
 * The confirm a list act asks first, by its name in [ask]: archive, leave, clear done, delete
 * forever (undo for 5 seconds) and restore from the archive.
 */
@Composable
private fun MainActivity.ListConfirm(ask: MutableState<Pair<String, Map<String, Any?>>?>) {
    // ask holds the action name and the list map, set by the home act callback or the archived
    // screen.
    val (a, l) = ask.value ?: return
    val close = { ask.value = null }
    val id = long_(l["id"]) ?: return
    val name = s(l["name"]).orEmpty()
    // go clears ask before launching, so the dialog closes before the request is sent.
    val go = { block: suspend () -> Unit -> close(); runAct(block) }
    val single = ComposableSingletonsMainActivity
    // Any name not listed below clears ask at once instead of leaving it pending.
    when (a) {
        "delete" -> DeleteListForever(l, close) { go { deleteList(this, id, l) } }
        "archive" -> Confirm(close, single.`lambda-11`, ListDangerRules.archiveBody(name), single.`lambda-10`) {
            DlgBtn({ go { archiveList(l) } }, Modifier.testTag("confirm-archive"), content = single.`lambda-9`)
        }
        "leave" -> Confirm(close, single.`lambda-5`, ListMessages.leaveBody(name, s(o(l["owner"])?.get("display_name"))), single.`lambda-4`) {
            DangerBtn({ go { leaveList(l.nn()) } }, Modifier.testTag("confirm-leave"), content = single.`lambda-3`)
        }
        "clear" -> {
            // A missing done count is taken as 0 for both the title and the body.
            val n = long_(l["done"]) ?: 0L
            Confirm(close, { Text(ListMessages.clearTitle(n)) }, ListMessages.clearBody(n, name), single.`lambda-2`) {
                DlgBtn({ go { clearChecked(id) } }, Modifier.testTag("confirm-clear"), content = single.`lambda-1`)
            }
        }
        "restore" -> Confirm(close, single.`lambda-8`, null, single.`lambda-7`) {
            DlgBtn({ go { restoreList(this, l) } }, Modifier.testTag("confirm-restore"), content = single.`lambda-6`)
        }
        else -> close()
    }
}

/** A confirm dialog: [title], [body], Cancel ([cancel]) and the [ok] button. */
@Composable
internal fun Confirm(
    close: () -> Unit, title: @Composable () -> Unit, body: String?,
    cancel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit, ok: @Composable () -> Unit,
) = AlertDialog(close, ok, Modifier.testTag("list-confirm"), dismissButton = { DlgBtn(close, content = cancel) },
    title = title, text = body?.let { b -> @Composable { Text(b) } }, confirm = true)

/** The overlays over every screen: the reminders-due bar and sheet, and the quick-add sheet. */
@Composable
internal fun MainActivity.HomeOverlays(c: Ctx) {
    // lift is true only while Home is the top screen of the stack.
    RemindersLayer(c, lift = stack.last() == Screen.Home)
    // The quick-add sheet shows only while quickAdd is non-null; an empty string opens it with no
    // text.
    val text = quickAdd.value ?: return
    val (d) = c.load("quick-lists", "/api/lists")
    // Only lists the user can add to are offered: role not viewer, not locked, not hidden.
    val lists = homeLists(d ?: emptyMap()).filter { it["role"] != "viewer" && !truthy(it["locked"]) && !truthy(it["hidden"]) }
    val close = { quickAdd.value = null; quickAddList.value = null }
    // The preselected list is quickAddList when set, else the last one used from prefs, else 0.
    QuickAdd(text, lists, quickAddList.value ?: prefs().getLong(QUICK_LAST, 0L), close) { id, t ->
        close()
        prefs().edit().putLong(QUICK_LAST, id).apply()
        val kind = s(lists.firstOrNull { long_(it["id"]) == id }?.get("kind")) ?: "todo"
        runAct { addQuickItem(id, t, kind) }
    }
}

/** The Pinned screen: open a pin, move it to the front, reorder, unpin. */
@Composable
internal fun MainActivity.PinnedRoute(c: Ctx) {
    val (d, e) = c.load("pinned", "/api/pins")
    // pins stays null until the load returns, and onFront receives that null in the meantime.
    val pins = d?.let { jobjs(it["pins"]).map { p -> p.nn() } }
    PinnedScreen(pins, e, onBack = { back() }, onOpen = openPinRef(),
        onFront = { p -> runAct(ReorderPinsAction(this, pins, p)) },
        onOrder = { ids -> runAct(ReorderIdsAction(this, ids)) },
        onUnpin = { p -> runAct { unpinPin(p) } })
}

/** The Archived screen: open, restore (asked first) or delete forever. */
@Composable
internal fun MainActivity.ArchivedRoute(c: Ctx) {
    // The archived=1 query asks for archived lists only, under a key separate from the home lists.
    val (d, e) = c.load("archived", "/api/lists?archived=1")
    val ask = remember { mutableStateOf<Pair<String, Map<String, Any?>>?>(null) }
    ArchivedScreen(d, e, ArchivedBackCallback(this), ArchivedOpenListCallback(this),
        onRestore = { ask.value = "restore" to it }, kid = app.session.user?.get("kind") == "child",
        onDelete = { ask.value = "delete" to it })
    // This screen keeps its own ask state but shares ListConfirm's dialogs with Home.
    ListConfirm(ask)
}
