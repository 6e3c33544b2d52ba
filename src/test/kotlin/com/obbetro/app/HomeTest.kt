/*
 * Drives the home screen end to end under Robolectric. Each test sets up users, lists, invites and
 * pins with Stand.call, opens the app as one user with Stand.launch, then acts on Compose nodes
 * found by test tag, text or content description. After each action it polls the API until the
 * server holds the expected state, so the assertions check what was saved, not only what was
 * drawn. The helpers wrap the compose rule: wait polls a condition, tag and text wait for a node
 * before clicking it, swipe drags a list tile, and undo holds the clock while it catches the
 * snackbar. The last test calls the grouping and ordering rules directly, with no screen.
 */
package com.obbetro.app

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.HomeArrange
import com.obbetro.app.ui.HomeLayout
import com.obbetro.app.ui.Reorder
import com.obbetro.app.ui.Screen
import com.obbetro.app.ui.homeGroups
import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.truthy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * An empty rule starts no activity of its own; each test starts MainActivity through
     * Stand.launch, and the rule finds that activity's Compose content for its finders and waits.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Reads the session token from a user map made by Stand.newUser; it is passed as the token of
     * every Stand.call made on that user's behalf.
     */
    private fun tok(u: Map<String, Any?>) = u["token"].toString()
    /**
     * The user's email, read from the nested "user" map; tests pass it in an invite body so
     * another user's list is shared with this one.
     */
    private fun email(u: Map<String, Any?>) = o(u["user"])?.get("email").toString()
    /**
     * Creates a list named name for u and returns its id from the response's "list" map; !! fails
     * the test at once if no id comes back.
     */
    private fun newList(u: Map<String, Any?>, name: String) =
        long_(o(Stand.call("POST", "/api/lists", J.obj("name" to name), tok(u))["list"])?.get("id"))!!
    /**
     * Fetches the lists and returns the array under key: "lists" for the user's own lists or
     * "shared_with_me" for lists others shared in. q adds a query string, such as "?archived=1"
     * for archived lists.
     */
    private fun lists(u: Map<String, Any?>, key: String = "lists", q: String = "") =
        a(Stand.call("GET", "/api/lists$q", token = tok(u))[key])!!.map { o(it)!! }
    /**
     * The user's own list ids in the order the server returns them, so a comparison with listOf(b,
     * a) checks the saved order.
     */
    private fun ids(u: Map<String, Any?>) = lists(u).map { long_(it["id"]) }
    /**
     * The user's current pins; each entry carries "kind" and "ref_id", which the tests match on.
     */
    private fun pins(u: Map<String, Any?>) = a(Stand.call("GET", "/api/pins", token = tok(u))["pins"])!!.map { o(it)!! }
    /**
     * Polls cond until it holds; rule.until fails the test if it stays false past its timeout.
     */
    private fun wait(cond: () -> Boolean) = rule.until(cond)
    /** Runs [block] with the clock stepped by hand, so a snackbar can't time out while it is looked for. */
    private fun still(block: () -> Unit) { rule.mainClock.autoAdvance = false; try { block() } finally { rule.mainClock.autoAdvance = true } }
    /** Taps the snackbar's Undo once it has slid in. */
    private fun undo() = still {
        // onAllNodesWithText returns an empty match instead of failing, so this can be polled
        // until the snackbar's Undo has appeared.
        wait { rule.onAllNodesWithText("Undo").fetchSemanticsNodes().isNotEmpty() }
        // With autoAdvance off, time moves only when stepped, so this 500 ms lets the slide-in
        // finish without also running the snackbar's timeout.
        rule.mainClock.advanceTimeBy(500)
        text("Undo")
    }
    /**
     * Waits until at least one node carries tag t; a fetch over all nodes returns empty instead of
     * throwing, unlike a single-node assertion.
     */
    private fun exists(t: String) = wait { rule.onAllNodesWithTag(t).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNodeWithTag fails when the tag matches more than one node, so each tag clicked this way
     * must be unique on the screen.
     */
    private fun tag(t: String) { exists(t); rule.onNodeWithTag(t).performClick() }
    /**
     * Matches the whole text exactly, as substring defaults to false, and like tag needs a single
     * matching node.
     */
    private fun text(t: String) { wait { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }; rule.onNodeWithText(t).performClick() }
    /**
     * In the tests below, a right swipe (left = false) reveals the pin, unpin, archive and share
     * actions, and a left swipe reveals hide and delete.
     */
    private fun swipe(id: Long, left: Boolean) {
        exists("tile-$id")
        rule.onNodeWithTag("tile-$id").performTouchInput { if (left) swipeLeft() else swipeRight() }
    }

    /**
     * Bob shares Garage with Ann by email, so Ann's home must show her own Groceries tile and his
     * Garage tile under their block headers, with Bob's name shown as part of some text.
     */
    @Test fun homeShowsMyListsAndListsSharedWithMeInTheirBlocks() {
        val ann = Stand.newUser(); val bob = Stand.newUser(name = "Bob Ray")
        val mine = newList(ann, "Groceries"); val his = newList(bob, "Garage")
        Stand.call("POST", "/api/lists/$his/invite", J.obj("email" to email(ann)), tok(bob))
        Stand.launch(ann).use {
            // Waiting on the shared tile first means the home has loaded; assertExists does not
            // wait, so the checks that follow would otherwise race the load.
            exists("tile-$his")
            rule.onNodeWithTag("tile-$mine").assertExists()
            rule.onNodeWithTag("blk-head-g:just-me").assertExists()
            rule.onNodeWithTag("blk-head-g:shared-with-me").assertExists()
            rule.onNodeWithText("Bob Ray", substring = true).assertExists()
        }
    }

    @Test fun newListIsCreatedAndOpened() {
        val ann = Stand.newUser()
        Stand.launch(ann).use { sc ->
            tag("home-new")
            rule.onNodeWithTag("newlist-name").performTextInput("Hardware")
            rule.onNodeWithTag("newlist-kind-grocery").performClick()
            rule.onNodeWithTag("newlist-create").performClick()
            // Polls the server because creation finishes asynchronously after the Create tap.
            wait { lists(ann).any { it["name"] == "Hardware" } }
            val made = lists(ann).first { it["name"] == "Hardware" }
            // The kind saved must be the one picked with the grocery chip.
            assertEquals("grocery", made["kind"])
            // onActivity runs on the activity's thread, so the navigation stack is read there; the
            // test passes once the top screen is the new list, showing the app opened it.
            wait { var top: Screen? = null; sc.onActivity { top = it.stack.last() }; top == Screen.ListS(long_(made["id"])!!) }
        }
    }

    /**
     * First and Second come back from the server as [a, b]; Move Down on First must save [b, a],
     * and Undo must save [a, b] again.
     */
    @Test fun moveDownSavesTheOrderAndUndoPutsItBack() {
        val ann = Stand.newUser()
        val a = newList(ann, "First"); val b = newList(ann, "Second")
        Stand.launch(ann).use {
            exists("tile-$a")
            // The reorder is driven through the tile's custom accessibility action rather than a
            // drag gesture.
            rule.onNodeWithTag("tile-$a").performCustomAccessibilityActionWithLabel("Move Down")
            wait { ids(ann) == listOf(b, a) }
            undo()
            wait { ids(ann) == listOf(a, b) }
        }
    }

    @Test fun pinAndUnpinFromATileWithUndo() {
        val ann = Stand.newUser(); val l = newList(ann, "Errands")
        Stand.launch(ann).use {
            swipe(l, left = false)
            tag("act-pin")
            // The pin must name the list: kind "list" and ref_id equal to l.
            wait { pins(ann).any { it["kind"] == "list" && long_(it["ref_id"]) == l } }
            // A pinned list also shows the pin row on the home screen.
            exists("pinrow")
            swipe(l, left = false)
            tag("act-unpin")
            wait { pins(ann).isEmpty() }
            undo()
            // Undo must create exactly one pin again after the list of pins was emptied.
            wait { pins(ann).size == 1 }
        }
    }

    @Test fun hideFromHomeThenShowAgainFromHiddenLists() {
        val ann = Stand.newUser(); val l = newList(ann, "Secret")
        Stand.launch(ann).use {
            swipe(l, left = true)
            tag("act-hide")
            // Ann owns only Secret, so first() is that list; a hidden list stays in the "lists"
            // array with its "hidden" flag set.
            wait { truthy(lists(ann).first()["hidden"]) }
            tag("home-hidden")
            tag("unhide")
            // Unhiding from the hidden-lists screen clears the flag, and the tile must return to
            // the home.
            wait { !truthy(lists(ann).first()["hidden"]) }
            exists("tile-$l")
        }
    }

    @Test fun archiveFromHomeAndRestoreFromArchived() {
        val ann = Stand.newUser(); val l = newList(ann, "Old Stuff")
        Stand.launch(ann).use {
            swipe(l, left = false)
            tag("act-archive")
            // Archiving asks for confirmation before the server is changed.
            tag("confirm-archive")
            // Archived lists are read with the "?archived=1" query.
            wait { lists(ann, q = "?archived=1").any { long_(it["id"]) == l } }
            tag("home-archived")
            tag("unarchive")
            tag("confirm-restore")
            // After restoring, Ann's own lists must be exactly the restored one.
            wait { ids(ann) == listOf(l) }
        }
    }

    @Test fun deleteWithUndoThenRestoreFromSnapshots() {
        val ann = Stand.newUser(); val l = newList(ann, "Temp")
        Stand.launch(ann).use {
            swipe(l, left = true)
            tag("act-delete")
            // Deleting from the tile takes two confirmations after the action itself.
            tag("del-ok")
            tag("confirmdelete")
            wait { ids(ann).isEmpty() }
            undo()
            wait { ids(ann) == listOf(l) }
            // This second delete goes through the API, so no Undo snackbar is shown and the list
            // can only come back through the deleted-lists screen.
            Stand.call("DELETE", "/api/lists/$l", token = tok(ann))
            // Takes the first entry of the "deleted" snapshots and uses its id to find that
            // snapshot's restore button by tag.
            val trash = long_(o(a(Stand.call("GET", "/api/snapshots", token = tok(ann))["deleted"])!!.first())!!["id"])
            tag("home-menu")
            tag("menu-deleted")
            tag("restore-do-$trash")
            wait { ids(ann) == listOf(l) }
            // The clock is held so the restore snackbar, named with the list in curly quotes,
            // cannot time out while the wait looks for it.
            still { wait { rule.onAllNodesWithText("“Temp” is back").fetchSemanticsNodes().isNotEmpty() } }
        }
    }

    /**
     * Bob shares Club with Ann; she leaves it from the sharing sheet, and her "shared_with_me"
     * array must become empty.
     */
    @Test fun leaveAListSharedWithMe() {
        val ann = Stand.newUser(); val bob = Stand.newUser()
        val his = newList(bob, "Club")
        Stand.call("POST", "/api/lists/$his/invite", J.obj("email" to email(ann)), tok(bob))
        Stand.launch(ann).use {
            swipe(his, left = false)
            tag("act-share")
            tag("sharing-leave")
            tag("confirm-leave")
            wait { lists(ann, "shared_with_me").isEmpty() }
        }
    }

    @Test fun arrangeHomeCollapsesAndMovesBlocksAndSavesThem() {
        val ann = Stand.newUser(); val l = newList(ann, "Kept")
        // The pin gives the home a "pinned" block, which the arrange step below moves.
        Stand.call("POST", "/api/pins", J.obj("kind" to "list", "ref_id" to l), tok(ann))
        Stand.launch(ann).use {
            exists("blk-head-g:just-me")
            rule.onNodeWithContentDescription("Collapse Just Me").performClick()
            // Refetches the user on every call, so each poll sees the latest home_layout the app
            // saved.
            val layout = { o(o(Stand.call("GET", "/api/me", token = tok(ann))["user"])?.get("home_layout")) }
            // Collapsing must save the block key "g:just-me" in the layout's collapsed array,
            // after which the block shows its slim header.
            wait { a(layout()?.get("collapsed"))?.contains("g:just-me") == true }
            exists("blk-slim-g:just-me")
            tag("home-menu")
            tag("menu-arrange")
            tag("arr-down-pinned")
            // Moving pinned down one step must leave "g:just-me" ahead of "pinned" in the saved
            // order.
            wait { a(layout()?.get("order"))?.let { it.indexOf("g:just-me") < it.indexOf("pinned") } == true }
        }
    }

    @Test fun quickAddIntentAddsToTheChosenList() {
        // Other is made first, so the quick-add target comes only from the intent's "list" extra
        // and is not simply the first or only list.
        val ann = Stand.newUser(); newList(ann, "Other"); val l = newList(ann, "Shop")
        val app = ApplicationProvider.getApplicationContext<AtApp>()
        // The quick-add intent is aimed at MainActivity and carries the target list id as a Long.
        val i = Intent(MainActivity.ACTION_QUICK_ADD).setClass(app, MainActivity::class.java).putExtra("list", l)
        Stand.launch(ann, i).use {
            exists("quick")
            rule.onNodeWithTag("quick").performTextInput("oat milk")
            // Add waits for the lists, which load on their own.
            wait { rule.onAllNodes(hasText("Add") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            text("Add")
            // The new item is looked for on Shop, matching "oat milk" in any letter case.
            wait { a(Stand.call("GET", "/api/lists/$l", token = tok(ann))["items"])!!.any { o(it)?.get("text").toString().equals("oat milk", ignoreCase = true) } }
        }
    }

    @Test fun remindersBarMarksAllDoneWithUndo() {
        val ann = Stand.newUser(); val l = newList(ann, "Calls")
        // A due time one hour (3,600,000 ms) in the past, written by Offline.iso, so both items
        // are already overdue.
        val past = Offline.iso(System.currentTimeMillis() - 3_600_000)
        listOf("Call Mum", "Call Vet").forEach { Stand.call("POST", "/api/lists/$l/items", J.obj("text" to it, "due_at" to past), tok(ann)) }
        // Counts checked items on the list; refetched on each poll.
        val checked = { a(Stand.call("GET", "/api/lists/$l", token = tok(ann))["items"])!!.count { truthy(o(it)?.get("checked")) } }
        Stand.launch(ann).use {
            tag("rg-open")
            tag("rg-doneall")
            tag("rg-confirm")
            // Marking all done must check both reminders, and Undo must uncheck both.
            wait { checked() == 2 }
            undo()
            wait { checked() == 0 }
            // Close shuts the reminders sheet after the undo.
            text("Close")
        }
    }

    @Test fun pinnedScreenMovesAPinToTheFrontAndUnpins() {
        val ann = Stand.newUser(); val bob = Stand.newUser()
        val solo = newList(ann, "Solo"); val team = newList(ann, "Team")
        Stand.call("POST", "/api/lists/$team/invite", J.obj("email" to email(bob)), tok(ann))
        // Solo is pinned before Team.
        listOf(solo, team).forEach { Stand.call("POST", "/api/pins", J.obj("kind" to "list", "ref_id" to it), tok(ann)) }
        Stand.launch(ann).use {
            tag("home-menu")
            tag("menu-pinned")
            // Tapping the single "☆" must move Team's pin to the front of the saved pins.
            text("☆")
            wait { long_(pins(ann).first()["ref_id"]) == team }
            // Waits for "★" to appear before picking an Un-pin button.
            wait { rule.onAllNodesWithText("★").fetchSemanticsNodes().isNotEmpty() }
            // Takes the second Un-pin button in node order; once Team is at the front that must
            // remove Solo, leaving only Team's pin.
            rule.onAllNodesWithText("Un-pin")[1].performClick()
            wait { pins(ann).map { long_(it["ref_id"]) } == listOf(team) }
        }
    }

    @Test fun homeRules() {
        val me = 1L
        // Builds a list map with id and owner_id plus any extra fields.
        val l = { id: Long, owner: Long, extra: Map<String, Any?> -> J.obj("id" to id, "owner_id" to owner).apply { putAll(extra) } }
        val data = J.obj(
            "lists" to mutableListOf<Any?>(l(1, me, emptyMap()), l(2, 5, J.obj("owner_kind" to "child")),
                l(3, me, J.obj("members" to mutableListOf<Any?>(J.obj(), J.obj()))), l(4, me, J.obj("hidden" to true)), l(5, me, emptyMap())),
            "shared_with_me" to mutableListOf<Any?>(l(6, 9, emptyMap())),
        )
        // Grouping uses me as the current user: list 2 is owned by user 5 and marked as a child's,
        // list 3 has two members, list 4 is hidden and list 6 is shared in by user 9.
        val groups = homeGroups(data, me)
        // Four groups come back in this order; list 4 is in none of them.
        assertEquals(listOf("Just Me", "Shared with Me", "Shared", "Kids"), groups.map { it.first })
        // Just Me holds 1 and 5 in input order; stepping list 1 by +1 swaps it with 5, and the
        // written order then runs group by group: 5, 1, then 6, 3, 2.
        assertEquals(listOf(1L, 5L), groups[0].second.map { it["id"] })
        // A step stays in its group; the written order keeps every other list in place.
        assertEquals(listOf(5L, 1L, 6L, 3L, 2L), Reorder.homeStep(groups, groups[0].second[0], 1))
        // Moving a visible block swaps only the slots of the visible ones.
        val moved = HomeArrange.moved(HomeLayout(), HomeArrange.step(listOf("pinned", "g:just-me"), "pinned", 1)!!)
        assertTrue(moved.order.indexOf("g:just-me") < moved.order.indexOf("pinned"))
        // The full order keeps as many keys as HomeArrange.DEFAULT, so blocks left out of the step
        // are not dropped.
        assertEquals(HomeArrange.DEFAULT.size, moved.order.size)
    }
}
