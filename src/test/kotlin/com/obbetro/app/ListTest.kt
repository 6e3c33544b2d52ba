/*
 * Covers the list screen end to end, online and offline. Each test seeds a list, sections and
 * items through Stand.call, opens the list by deep link and waits for a known text. It then works
 * the UI and polls the server through page and item until the change is stored. Snackbar actions
 * are taken on the activity's snack state, and the platform time picker is driven through
 * ShadowDialog. The offline test swaps the Api's base address by reflection, then restores it and
 * kicks the sync queue so queued changes reach the server.
 */
package com.obbetro.app

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.data.SyncKick
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The list screen: open a list, and work its items and sections, online and offline. */
@RunWith(RobolectricTestRunner::class)
class ListTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    private val auth = Stand.newUser()
    private val tok = s(auth["token"])!!
    /**
     * Taken once when the test instance is built, in ISO form, and compared with due dates and
     * section dates the server returns.
     */
    private val today = LocalDate.now().toString()

    private fun newList(name: String = "Home", kind: String = "todo"): Long =
        long_(o(Stand.call("POST", "/api/lists", J.obj("name" to name, "kind" to kind), tok)["list"])?.get("id"))!!
    /**
     * The extra pairs are merged into the body after the text. For example, add(lid, "Milk",
     * "section_id" to mon) posts both fields, and a pair named text would replace the text.
     */
    private fun add(lid: Long, text: String, vararg f: Pair<String, Any?>): Long =
        long_(o(Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to text).apply { putAll(f) }, tok)["item"])?.get("id"))!!
    private fun section(lid: Long, name: String, date: String? = null): Long =
        long_(o(Stand.call("POST", "/api/lists/$lid/sections", J.obj("name" to name, "date" to date), tok)["section"])?.get("id"))!!
    private fun page(lid: Long) = Stand.call("GET", "/api/lists/$lid", token = tok)
    /**
     * Looks in both items and snoozed, so a snoozed item is still found. Null means the item is on
     * neither, for example after a delete or a move to another list.
     */
    private fun item(lid: Long, id: Long) = page(lid).let { p -> (jobjs(p["items"]) + jobjs(p["snoozed"])).firstOrNull { idEq(it["id"], id) } }
    private fun pins() = jobjs(Stand.call("GET", "/api/pins", token = tok)["pins"])

    /**
     * Returns only once [see] is on screen, so each test starts on a loaded list.
     */
    private fun open(lid: Long, see: String): ActivityScenario<MainActivity> =
        Stand.launch(auth, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/list/$lid"), app, MainActivity::class.java))
            .also { see(see) }
    private fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun until(cond: () -> Boolean) = rule.until(cond)
    /**
     * Unlike tapIn, this neither waits nor scrolls, so the tag must already be on screen.
     */
    private fun tap(tag: String) = rule.onNodeWithTag(tag).performClick()
    /** Taps a control of a scrolling sheet through its click action: a reload landing between the scroll and a
     *  touch was seen to scroll the sheet back to its top, and the touch then fell outside the window. */
    private fun tapIn(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    private fun tapText(text: String) = rule.onNodeWithText(text).performClick()
    /** Opens an item's sheet by tapping its text. */
    private fun sheet(text: String) { see(text); rule.onNodeWithText(text, substring = true).performClick(); rule.waitUntil(5_000) { rule.count("itemsheet") > 0 } }
    private fun says(sc: ActivityScenario<MainActivity>, part: String) = rule.says(sc, part)
    /** Waits for the snackbar that says [part], then takes its action (Undo, Move, Move to Tomorrow …) as a
     *  tap on it would, before the toast's own clock can run out during a UI sync. */
    private fun snack(sc: ActivityScenario<MainActivity>, part: String) {
        says(sc, part)
        sc.onActivity { it.snack.currentSnackbarData?.performAction() }
    }
    /** Swipes the current snackbar away (an undo offer waits for its own clock, which tests don't run). */
    private fun dismiss(sc: ActivityScenario<MainActivity>) = sc.onActivity { it.snack.currentSnackbarData?.dismiss() }

    @Test fun opensAListAndALockedListShowsTheGate() {
        val lid = newList("Week")
        val mon = section(lid, "Monday")
        add(lid, "Milk", "section_id" to mon)
        val locked = newList("Secret")
        // The lock is set on the server before launch, so moving to that list must show the gate
        // and not its items.
        Stand.call("PUT", "/api/lists/$locked/lock", J.obj("on" to true), tok)
        open(lid, "Milk").use { sc ->
            rule.onNodeWithText("Monday").assertExists()
            rule.onNodeWithTag("title").assertExists()
            sc.onActivity { it.go(com.obbetro.app.ui.Screen.ListS(locked)) }
            rule.waitUntil(10_000) { rule.count("lockgate") > 0 }
            rule.onNodeWithText("This List is Locked").assertExists()
        }
    }

    @Test fun addsSmartPlainCounterAndTimedItems() {
        val lid = newList()
        val mon = section(lid, "Monday")
        val clothes = section(lid, "Clothes")
        open(lid, "Monday").use { sc ->
            fun type(t: String) { rule.onNodeWithTag("additem").performTextInput(t); rule.onNodeWithTag("additem").performImeAction() }
            // A leading section name followed by a colon files the item into that section and
            // drops the prefix from the text.
            type("Monday: call mum")
            until { jobjs(page(lid)["items"]).any { it["text"] == "call mum" && idEq(it["section_id"], mon) } }
            type("socks")
            // No section is named, so auto-sort picks Clothes for socks, and the snackbar's action
            // then offers a move elsewhere.
            until { jobjs(page(lid)["items"]).any { it["text"] == "socks" && idEq(it["section_id"], clothes) } }
            snack(sc, "Sorted into Clothes")
            rule.waitUntil(5_000) { rule.count("sortmove") > 0 }
            tap("sortmove-$mon")
            until { jobjs(page(lid)["items"]).any { it["text"] == "socks" && idEq(it["section_id"], mon) } }
            // Sets up a counter through the add menu. The next typed line is then saved with
            // counter on.
            tap("addmore"); tap("addcount"); tap("countopt"); tapText("Done")
            type("push ups")
            until { jobjs(page(lid)["items"]).any { it["text"] == "push ups" && truthy(it["counter"]) } }
            // Taps the count chip before the next item is typed. The check below expects the
            // dentist item without a counter.
            rule.onNodeWithTag("countchip").performClick()
            rule.onNodeWithTag("additem").performTextInput("dentist")
            tap("addmore"); tap("addtimed")
            rule.waitUntil(10_000) { rule.count("itemsheet") > 0 }
            rule.onNodeWithTag("is-text").assertExists()
            // No wait here: the timed path has already stored the item by the time its sheet is
            // open.
            assertTrue(jobjs(page(lid)["items"]).any { it["text"] == "dentist" && !truthy(it["counter"]) })
        }
    }

    @Test fun tickingCelebratesTheSectionAndUntickingBringsTheItemBack() {
        val lid = newList()
        val eve = section(lid, "Evening")
        val a = add(lid, "Walk dog", "section_id" to eve)
        add(lid, "Pay rent")
        // Cleared before launch, so only celebrations from this test can match.
        Cele.log.clear()
        open(lid, "Walk dog").use { sc ->
            rule.onNodeWithContentDescription("Not done: Walk dog").performClick()
            until { truthy(item(lid, a)?.get("checked")) }
            says(sc, "Evening done!")
            assertTrue(Cele.log.any { it.startsWith("celebrate-section") })
            // The done header counts ticked items; one is ticked here.
            see("DONE (1)")
            rule.onNodeWithContentDescription("Done: Walk dog").performClick()
            until { item(lid, a)?.get("checked") == false }
        }
    }

    @Test fun editsTextNoteStepsLinksEstimateStarAndAPastTime() {
        val lid = newList()
        val id = add(lid, "Milk")
        open(lid, "Milk").use { sc ->
            sheet("Milk")
            rule.onNodeWithTag("is-text").performTextReplacement("Oat milk")
            rule.onNodeWithTag("is-note").performTextInput("2 cartons")
            tap("is-save")
            // A single wait checks both edits, since one save sends them together.
            until { item(lid, id)?.let { it["text"] == "Oat milk" && it["note"] == "2 cartons" } == true }
            sheet("Oat milk")
            rule.onNodeWithTag("is-step").performScrollTo().performTextInput("shake")
            tapIn("is-step-add")
            until { a(item(lid, id)?.get("steps"))?.size == 1 }
            rule.onNodeWithTag("is-link").performScrollTo().performTextInput("example.com")
            tapIn("is-link-add")
            until { o(a(item(lid, id)?.get("links"))?.firstOrNull())?.get("url") == "https://example.com" }
            tapIn("est-15")
            until { long_(item(lid, id)?.get("estimate_min")) == 15L }
            tapIn("is-star")
            until { truthy(item(lid, id)?.get("star")) }
            tapIn("is-time")
            val d = ShadowDialog.getLatestDialog() as TimePickerDialog
            // 00:01 today has already passed for any run after that minute, so the item is first
            // saved due today. The snackbar's action then moves it to tomorrow.
            d.updateTime(0, 1)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            until { item(lid, id)?.get("due_date") == today }
            snack(sc, "already passed")
            until { item(lid, id)?.get("due_date") == LocalDate.now().plusDays(1).toString() }
        }
    }

    @Test fun aQuantityTypedWithADecimalCommaIsSaved() {
        val lid = newList("Shop", "grocery")
        val id = add(lid, "Flour", "qty" to 2)
        open(lid, "Flour").use {
            sheet("Flour")
            rule.onNodeWithTag("is-qty").performTextReplacement("1,5")
            tap("is-save")
            // Read as a Number and widened to Double, so 1.5 matches however the JSON number was
            // parsed. The typed 1,5 must arrive as 1.5.
            until { (item(lid, id)?.get("qty") as? Number)?.toDouble() == 1.5 }
        }
    }

    @Test fun deletingAnItemCanBeUndone() {
        val lid = newList()
        val id = add(lid, "Old news")
        open(lid, "Old news").use { sc ->
            sheet("Old news")
            tap("is-delete")
            until { item(lid, id) == null }
            snack(sc, "Deleted Old news")
            // The undo brings back the same id, not a copy.
            until { item(lid, id) != null }
        }
    }

    @Test fun nextDayMovesIntoANewDaySectionAndUndoPutsItBack() {
        val lid = newList()
        val sec = section(lid, "Today", today)
        val id = add(lid, "Call bank", "section_id" to sec)
        open(lid, "Call bank").use { sc ->
            tap("nextday")
            val next = LocalDate.now().plusDays(1).toString()
            // Passes only when a section dated tomorrow exists and holds the item.
            until { jobjs(page(lid)["sections"]).any { it["date"] == next && idEq(it["id"], item(lid, id)?.get("section_id")) } }
            snack(sc, "Moved to")
            // Undo must both return the item to its old section and remove the day section,
            // leaving exactly one section.
            until { idEq(item(lid, id)?.get("section_id"), sec) && jobjs(page(lid)["sections"]).size == 1 }
        }
    }

    @Test fun snoozeWakeAndExtend() {
        val lid = newList()
        val id = add(lid, "Nap")
        val job = add(lid, "Paint fence")
        // The second item is marked in progress with today as its target, so its sheet offers
        // extending by a day.
        Stand.call("PATCH", "/api/items/$job", J.obj("status" to "progress", "target_date" to today), tok)
        open(lid, "Nap").use {
            sheet("Nap")
            tapIn("is-snooze")
            rule.waitUntil(5_000) { rule.count("snooze-sheet") > 0 }
            // Saves the snooze sheet with its defaults. The only check is that snoozed_until is
            // set.
            tap("sz-save")
            until { s(item(lid, id)?.get("snoozed_until")) != null }
            see("SNOOZED (1)")
            tap("snoozedhead"); tap("snzwake")
            until { item(lid, id)?.get("snoozed_until") == null }
            sheet("Paint fence")
            tapIn("is-extend")
            until { item(lid, job)?.get("target_date") == LocalDate.now().plusDays(1).toString() }
        }
    }

    @Test fun countersCountUndoAndChangeSettings() {
        val lid = newList()
        val id = add(lid, "Water", "counter" to true)
        val plain = add(lid, "Stretch")
        open(lid, "Water").use { sc ->
            tap("count")
            until { long_(item(lid, id)?.get("count")) == 1L }
            snack(sc, "Water")
            // The snackbar's action undoes the count, from 1 back to 0.
            until { long_(item(lid, id)?.get("count")) == 0L }
            sheet("Water")
            rule.onNodeWithTag("is-goal").performTextInput("8")
            tapIn("is-goal-save")
            until { long_(item(lid, id)?.get("count_goal")) == 8L }
            tapIn("is-count-off")
            until { item(lid, id)?.get("counter") == false }
            // Turning the counter off closes the sheet, and the next sheet can only open once it
            // is gone.
            rule.waitUntil(5_000) { rule.count("itemsheet") == 0 }
            sheet("Stretch")
            tapIn("is-count-on")
            until { truthy(item(lid, plain)?.get("counter")) }
        }
    }

    @Test fun copiesToAndMovesToAnotherListWithUndo() {
        val lid = newList("Home")
        val other = newList("Cabin")
        val id = add(lid, "Lamp")
        open(lid, "Lamp").use { sc ->
            sheet("Lamp")
            tapIn("is-copy")
            rule.onNodeWithTag("movelist").assertExists()
            see("Cabin"); tapText("Cabin")
            // A copy: the new item appears in Cabin, and the original stays, as the move below
            // needs it.
            until { jobjs(page(other)["items"]).any { it["text"] == "Lamp" } }
            tapIn("is-move")
            tap("mov-$other")
            until { item(lid, id) == null }
            snack(sc, "Moved 1 task to Cabin")
            until { item(lid, id) != null }
        }
    }

    @Test fun pinsAnItemAndASectionWithUndo() {
        val lid = newList()
        val sec = section(lid, "Garden")
        val id = add(lid, "Rake", "section_id" to sec)
        open(lid, "Rake").use { sc ->
            tap("secmenu"); tap("sec-pin")
            until { pins().any { it["kind"] == "section" && idEq(it["ref_id"], sec) } }
            sheet("Rake")
            tapIn("is-pin")
            until { pins().any { it["kind"] == "item" && idEq(it["ref_id"], id) } }
            snack(sc, "Pinned Rake")
            // Undoing the item pin removes it, and the section pin is not checked again.
            until { pins().none { it["kind"] == "item" } }
        }
    }

    @Test fun sectionsAddDatedRenameDateReorderTopCollapseMoveInAndDeleteWithUndo() {
        val lid = newList()
        val a = section(lid, "Alpha")
        val id = add(lid, "Rake leaves", "section_id" to a)
        open(lid, "Alpha").use { sc ->
            fun secs() = jobjs(page(lid)["sections"])
            fun menu(name: String, tag: String) {
                rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("More for $name").fetchSemanticsNodes().isNotEmpty() }
                rule.onNodeWithContentDescription("More for $name").performClick(); tap(tag)
            }
            // The vertical position of a section's More button, used to compare where sections sit
            // on screen.
            fun top(name: String) = rule.onNodeWithContentDescription("More for $name").fetchSemanticsNode().boundsInRoot.top
            tap("listmenu"); tap("lm-section")
            // The section name is typed into whichever field in the dialog accepts text.
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Beta")
            tapText("Add")
            // The new section comes after the existing one: the order is exactly Alpha, Beta.
            until { secs().map { it["name"] } == listOf("Alpha", "Beta") }
            tap("listmenu"); tap("lm-daysection"); tapText("Done")
            until { secs().any { it["date"] == today } }
            // A day section is shown under the weekday name of its date.
            see(com.obbetro.app.ui.MainListRules.weekdayName(today))
            menu("Beta", "sec-rename")
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Gamma")
            tapText("Save")
            until { secs().any { it["name"] == "Gamma" } }
            menu("Gamma", "sec-date"); tapText("Done")
            until { secs().first { it["name"] == "Gamma" }["date"] == today }
            menu("Alpha", "sec-down")
            // Moving Alpha down must put Gamma above it on screen, and moving it to the top must
            // put it first again.
            rule.waitUntil(10_000) { top("Gamma") < top("Alpha") }
            menu("Alpha", "sec-top")
            rule.waitUntil(10_000) { top("Alpha") < top("Gamma") }
            dismiss(sc)
            // The server's order must agree with the screen: Alpha comes first.
            assertEquals("Alpha", secs().first()["name"])
            // Tapping a section's header collapses it and hides its items; a second tap opens it
            // again.
            rule.onNodeWithText("Alpha").performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Rake leaves", substring = true).fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("Alpha").performClick()
            sheet("Rake leaves")
            tapIn("is-section")
            val gamma = long_(secs().first { it["name"] == "Gamma" }["id"])
            // The item's section picker shares the sortmove tag, and the chip reading Gamma moves
            // it there.
            rule.onNode(hasText("Gamma", substring = true) and hasAnyAncestor(hasTestTag("sortmove"))).performClick()
            until { idEq(item(lid, id)?.get("section_id"), gamma) }
            menu("Gamma", "sec-delete")
            // The section is deleted but its item is kept on the list.
            until { secs().none { it["name"] == "Gamma" } && item(lid, id) != null }
            snack(sc, "tasks kept")
            until { secs().any { it["name"] == "Gamma" } }
        }
    }

    @Test fun clearsDoneItemsOfASectionAndOfTheList() {
        val lid = newList()
        val sec = section(lid, "Shed")
        val a = add(lid, "Oil saw", "section_id" to sec)
        val b = add(lid, "Sweep")
        add(lid, "Fix gate")
        for (x in listOf(a, b)) Stand.call("PATCH", "/api/items/$x", J.obj("checked" to true), tok)
        open(lid, "Fix gate").use { sc ->
            rule.onAllNodesWithTag("secmenu").onFirst().performClick(); tap("sec-clear")
            until { item(lid, a) == null && item(lid, b) != null }
            snack(sc, "Cleared")
            until { item(lid, a) != null }
            tap("listmenu"); tap("lm-clear")
            // Clearing the whole list removes every ticked item, in a section or not.
            until { item(lid, a) == null && item(lid, b) == null }
        }
    }

    @Test fun multiSelectDeletesMovesSectionsAndUndates() {
        val lid = newList("Home")
        val other = newList("Cabin")
        val sec = section(lid, "Later")
        val x = add(lid, "Xmas cards", "due_date" to today)
        val y = add(lid, "Yard sale")
        val z = add(lid, "Zip tent")
        open(lid, "Xmas cards").use { sc ->
            fun pick(vararg t: String) { tap("listmenu"); tap("lm-select"); t.forEach { rule.onNodeWithText(it, substring = true).performClick() } }
            pick("Xmas cards")
            tap("selundate")
            until { item(lid, x)?.get("due_date") == null }
            // The undo puts back the due date that was removed.
            snack(sc, "Removed the due date")
            until { item(lid, x)?.get("due_date") == today }
            pick("Yard sale")
            tap("seldaymove"); tap("into-$sec")
            until { idEq(item(lid, y)?.get("section_id"), sec) }
            // These moves are not undone. Their snackbars are swiped away so the next says waits
            // for a new message.
            says(sc, "Moved 1 task to Later"); dismiss(sc)
            pick("Zip tent")
            tap("selmove"); tap("mov-$other")
            until { jobjs(page(other)["items"]).any { idEq(it["id"], z) } }
            says(sc, "Moved 1 task to Cabin"); dismiss(sc)
            pick("Xmas cards", "Yard sale")
            // Deleting in bulk asks for a confirmation first.
            tap("seldel"); tap("bulkdel-ok")
            until { item(lid, x) == null && item(lid, y) == null }
            snack(sc, "Deleted 2 items")
            until { item(lid, x) != null && item(lid, y) != null }
        }
    }

    @Test fun anAddAndATickMadeOfflineShowAtOnceAndReachTheServerAfterReconnecting() {
        val lid = newList()
        val id = add(lid, "Bread")
        open(lid, "Bread").use {
            // Swaps the private base field of the app's Api, keeping the live value to put back
            // later.
            val base = com.obbetro.app.data.Api::class.java.getDeclaredField("base").apply { isAccessible = true }
            val live = base.get(app.api)
            // From here the app's calls no longer reach the test server, while the test's own
            // Stand.call still does.
            base.set(app.api, "http://127.0.0.1:9")
            rule.onNodeWithTag("additem").performTextInput("Jam")
            rule.onNodeWithTag("additem").performImeAction()
            see("Jam")
            // The first tick is Bread's, as the check after the sync shows.
            rule.onAllNodesWithTag("tick").onFirst().performClick()
            see("DONE (1)")
            // The server has no Jam yet, so the row on screen came from the app's local copy.
            assertNull(jobjs(page(lid)["items"]).firstOrNull { it["text"] == "Jam" })
            // Back online: the reconnect pushes the queue, as the network watcher does.
            base.set(app.api, live)
            SyncKick.kick()
            // Waits for the repo's waiting count to reach zero before the server is checked.
            until { app.repo.waiting.value == 0 }
            assertTrue(jobjs(page(lid)["items"]).any { it["text"] == "Jam" })
            assertTrue(truthy(item(lid, id)?.get("checked")))
        }
    }
}
