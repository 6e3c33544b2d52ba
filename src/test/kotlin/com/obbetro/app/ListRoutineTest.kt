/*
 * Drives list-screen flows end to end: editing, stopping and deleting a repeat from the item
 * sheet, adding a weekly repeat on the repeats sheet and marking it done early, claiming and
 * accepting plan-together slots, handling a child's missed routine task, and opening a trip from a
 * search hit. Each test builds its data through Stand.call with the user made for that test, opens
 * the app on a list route, taps tagged nodes, and polls the list's API page until the saved state
 * matches. Snackbar undo is taken by calling performAction on the activity's snackbar state once
 * the message is seen, not by tapping the snackbar.
 */
package com.obbetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.RepeatsText
import com.obbetro.app.ui.SearchMem
import com.obbetro.app.ui.Trip
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A list's repeats, plan together, a routine's missed tasks, and a search hit that opens a trip. */
@RunWith(RobolectricTestRunner::class)
class ListRoutineTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh user with its
     * own token and id.
     */
    private val auth = Stand.newUser()
    private val tok = s(auth["token"])!!
    private val uid = long_(o(auth["user"])?.get("id"))!!

    /**
     * f adds extra fields to the create body, such as owner_id for a child's list.
     */
    private fun newList(name: String = "Home", kind: String = "todo", vararg f: Pair<String, Any?>): Long =
        long_(o(Stand.call("POST", "/api/lists", J.obj("name" to name, "kind" to kind).apply { putAll(f) }, tok)["list"])?.get("id"))!!
    /**
     * Adds an item and returns its id; f adds fields such as repeat or due_date.
     */
    private fun add(lid: Long, text: String, vararg f: Pair<String, Any?>): Long =
        long_(o(Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to text).apply { putAll(f) }, tok)["item"])?.get("id"))!!
    /**
     * The list's full API page; the items and chores on it are read from here on every poll.
     */
    private fun page(lid: Long) = Stand.call("GET", "/api/lists/$lid", token = tok)
    /**
     * Returns null once the item no longer exists, which the polls use to see a delete.
     */
    private fun item(lid: Long, id: Long) = jobjs(page(lid)["items"]).firstOrNull { idEq(it["id"], id) }
    /**
     * The first chore on the list, or null when it has none; each test here makes at most one
     * repeat.
     */
    private fun chore(lid: Long) = jobjs(page(lid)["chores"]).firstOrNull()

    /**
     * Opens the app on the list through a VIEW intent with a list route, then waits for the list
     * menu so the screen has drawn before any tap.
     */
    private fun open(lid: Long): ActivityScenario<MainActivity> =
        Stand.launch(auth, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/list/$lid"), app, MainActivity::class.java))
            .also { until { rule.count("listmenu") > 0 } }
    private fun until(cond: () -> Boolean) = rule.until(cond)
    private fun see(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(tag: String) {
        until { rule.count(tag) > 0 }
        // performScrollTo fails for a node outside a scrolling container, so its failure is
        // ignored and tap works both inside and outside one.
        runCatching { rule.onNodeWithTag(tag).performScrollTo() }
        rule.onNodeWithTag(tag).performClick()
    }
    private fun says(sc: ActivityScenario<MainActivity>, part: String) = rule.says(sc, part)
    /** Takes the snackbar's action (Undo) as a tap on it would. */
    private fun snack(sc: ActivityScenario<MainActivity>, part: String) { says(sc, part); sc.onActivity { it.snack.currentSnackbarData?.performAction() } }

    @Test fun aRepeatIsEditedStoppedAndDeletedAsARepeatFromTheItemSheet() {
        val lid = newList()
        add(lid, "Water plants", "repeat" to J.obj("type" to "daily"))
        open(lid).use { sc ->
            see("Water plants"); rule.onNodeWithText("Water plants").performClick()
            tap("is-repeat"); tap("rep-type-weekdays"); tap("rep-save")
            // The repeat's recurrence type must be saved as "weekdays".
            until { o(chore(lid)?.get("recurrence"))?.get("type") == "weekdays" }
            says(sc, "Repeat Saved")
            tap("is-repeat"); tap("rep-stop")
            // Stopping keeps the repeat but saves it as inactive.
            until { chore(lid)?.get("active") == false }
            says(sc, "Stopped Repeating")
            // The sheet's Delete now asks, then deletes the repeat with today's item, not that item alone.
            tap("is-delete"); tap("rep-delete-ok")
            // Both the repeat and today's item must be gone from the page.
            until { chore(lid) == null && jobjs(page(lid)["items"]).isEmpty() }
            snack(sc, "Deleted Water plants")
            // Undo must restore the repeat and its one item.
            until { chore(lid) != null && jobjs(page(lid)["items"]).size == 1 }
        }
    }

    @Test fun theRepeatsSheetAddsARepeatThatIsDoneEarlyUndoneAndTurnedOff() {
        val lid = newList()
        // Tomorrow's weekday counted from Sunday as 0: DayOfWeek.value runs from 1 for Monday to 7
        // for Sunday, so % 7 turns Sunday into 0 and leaves, say, Wednesday at 3.
        val dow = LocalDate.now().plusDays(1).dayOfWeek.value % 7
        open(lid).use { sc ->
            tap("listmenu"); tap("lm-repeats")
            // With no repeats yet, the sheet shows its empty text.
            see(RepeatsText.EMPTY)
            // Makes a weekly repeat named Bins out on tomorrow's weekday with the carry option
            // set.
            tap("rep-new"); rule.setText("rep-title", "Bins out"); tap("rep-new-weekly"); tap("rep-day-$dow"); tap("rep-add-carry"); tap("rep-add-ok")
            // The saved repeat must have carry_forward set and a days array of exactly that one
            // weekday.
            until { chore(lid)?.let { truthy(it["carry_forward"]) && a(o(it["recurrence"])?.get("days"))?.map { d -> long_(d) } == listOf(dow.toLong()) } == true }
            says(sc, "Repeat added")
            tap("dlg-close")
            until { rule.onAllNodesWithContentDescription("Done early: Bins out", substring = true).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Done early: Bins out", substring = true).performScrollTo().performClick()
            // Doing it early sets an "early" object on the repeat, and undo must clear it.
            until { o(chore(lid)?.get("early")) != null }
            snack(sc, "Done: Bins out")
            until { chore(lid)?.get("early") == null }
            // The repeats sheet is opened again, and the repeat's on switch must save it as
            // inactive.
            tap("listmenu"); tap("lm-repeats"); tap("rep-row"); tap("rep-on")
            until { chore(lid)?.get("active") == false }
        }
    }

    @Test fun planTogetherClaimsAnOpenSpotAcceptsWhenAskedAndComesOff() {
        val lid = newList()
        // Turns plan-together on for the list before its items are added.
        Stand.call("POST", "/api/lists/$lid/plan", J.obj("plan" to true), tok)
        val bins = add(lid, "Bins")
        val dishes = add(lid, "Dishes")
        val bobMail = Stand.email("bob")
        val bob = s(Stand.newUser(bobMail, "Bob Ray")["token"])!!
        Stand.call("POST", "/api/lists/$lid/invite", J.obj("email" to bobMail), tok)
        // Bob asks Ann to do the dishes: her slot waits for her to accept.
        Stand.call("PATCH", "/api/items/$dishes", J.obj("assigned_to" to uid), bob)
        // Ann's slot on an item, or null when she has none.
        fun slot(id: Long) = jobjs(item(lid, id)?.get("slots")).firstOrNull { idEq(it["user_id"], uid) }
        open(lid).use { sc ->
            tap("plan-row-claim")
            // Claiming must put Ann's slot on Bins in the "in" state.
            until { slot(bins)?.get("state") == "in" }
            says(sc, "You've got it")
            tap("plan-row-accept")
            // Accepting must move her slot on Dishes to "in" as well.
            until { slot(dishes)?.get("state") == "in" }
            says(sc, "Accepted")
            rule.onNodeWithText("Dishes").performClick()
            tap("is-who-$uid")
            // Tapping her own chip on the Dishes sheet must remove her slot.
            until { slot(dishes) == null }
        }
    }

    @Test fun aMissedRoutineTaskIsDismissedWithUndoThenMovedToTomorrow() {
        // Makes a child in the household and keeps its user id, which owns the chores list below.
        val kid = long_(o(Stand.call("POST", "/api/household/children", J.obj("display_name" to "Mia"), tok)["user"])?.get("id"))!!
        val lid = newList("Mia's Jobs", "chores", "owner_id" to kid)
        // A daily routine item whose due date is yesterday, so the list shows it as missed.
        val id = add(lid, "Make bed", "due_date" to LocalDate.now().minusDays(1).toString(), "repeat" to J.obj("type" to "daily"))
        open(lid).use { sc ->
            tap("missed-line"); tap("missed-dismiss-$id")
            // Dismissing removes the item from the page.
            until { item(lid, id) == null }
            snack(sc, "Dismissed Make bed")
            // Undo brings the item back with chore_status "expired", not as an open task.
            until { item(lid, id)?.get("chore_status") == "expired" }
            tap("missed-line"); tap("missed-tomorrow-$id"); tap("mt-move")
            // Moving to tomorrow must reopen it with tomorrow's due date.
            until { item(lid, id)?.let { it["chore_status"] == "open" && it["due_date"] == LocalDate.now().plusDays(1).toString() } == true }
            see("Moved to later")
        }
    }

    @Test fun aSearchHitOnATripOpensThatTrip() {
        val lid = newList("Travel", "vacation")
        // Adds a trip in Lisbon to a vacation list and keeps the trip's id for the tag checked at
        // the end.
        val tid = long_(o(Stand.call("POST", "/api/lists/$lid/vacation/trips", Trip(country = "PT", cities = "Lisbon", arrive = "2025-05-01").body(), tok)["trip"])?.get("id"))!!
        // SearchMem.q lives outside the activity, so it is cleared before the search screen opens.
        SearchMem.q = ""
        Stand.launch(auth).use {
            tap("home-menu"); tap("menu-search")
            rule.onNodeWithTag("srch-q").performTextInput("Lisbon")
            tap("srch-hit")
            // The trip counts as opened when both the vacation list's more button and that trip's
            // tagged node are present.
            until { rule.count("vac-more") > 0 && rule.count("vac-trip-$tid") > 0 }
        }
    }
}
