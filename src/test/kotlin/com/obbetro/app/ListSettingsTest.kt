/*
 * Drives the list's ⋯ menu and the shifts board through tagged Compose nodes in a Robolectric
 * MainActivity, then confirms each change by reading the list back from the server. Each test
 * makes its own list with Stand.call and a fresh user's token, and opens it by a deep link. It
 * taps controls, then polls with until until the server's copy and the screen both show the
 * change. Snackbar actions are taken on the activity's snack state instead of by touch. JUnit
 * builds a new instance for every test, so auth and tok, and with them every list, belong to one
 * test only.
 */
package com.obbetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The list's settings and list-wide actions from its ⋯ menu: notify, type, tidy, auto-sort, plan together,
 *  archive and delete; and the shifts list's calendar title mode and its export to a calendar. */
@RunWith(RobolectricTestRunner::class)
class ListSettingsTest {
    /**
     * An empty rule: the composition it inspects comes from whichever ActivityScenario the test
     * has launched.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    private val auth = Stand.newUser()
    /**
     * The !! makes a user without a token fail when the test instance is built, before any test
     * body runs.
     */
    private val tok = s(auth["token"])!!

    /**
     * Posts the list and digs its id out of the response's list object. A missing level at any
     * step becomes null and the !! throws, so a failed create stops the test there.
     */
    private fun newList(name: String, kind: String = "todo") =
        long_(o(Stand.call("POST", "/api/lists", J.obj("name" to name, "kind" to kind), tok)["list"])?.get("id"))!!
    /**
     * Returns the whole response for the list. The waits below poll page and list repeatedly, so
     * each check sees the server's latest state.
     */
    private fun page(lid: Long) = Stand.call("GET", "/api/lists/$lid", token = tok)
    private fun list(lid: Long) = o(page(lid)["list"])
    /**
     * The intent names MainActivity explicitly, and the #/list/<id> fragment picks the list to
     * show.
     */
    private fun open(lid: Long): ActivityScenario<MainActivity> =
        Stand.launch(auth, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/list/$lid"), app, MainActivity::class.java))
    private fun until(cond: () -> Boolean) = rule.until(cond)
    /**
     * Waits for the tag, then tries to scroll it into view. runCatching absorbs the failure
     * performScrollTo raises when the node has no scrollable ancestor, and the click still runs.
     */
    private fun tap(tag: String) { until { rule.count(tag) > 0 }; runCatching { rule.onNodeWithTag(tag).performScrollTo() }; rule.onNodeWithTag(tag).performClick() }
    /**
     * Opens the ⋯ menu afresh for every entry, so calls can follow one another.
     */
    private fun menu(tag: String) { tap("listmenu"); tap(tag) }
    /** Flips the menu's switch [tag] once it reads [now]: the switch turns the list the app last loaded the other way. */
    private fun flip(tag: String, now: String) {
        tap("listmenu")
        // Tapping only after the switch shows [now] ties the tap to the state the app has loaded,
        // so the tap turns it the expected way.
        until { rule.onAllNodes(hasTestTag(tag) and hasText(now)).fetchSemanticsNodes().isNotEmpty() }
        tap(tag)
    }

    /**
     * The per-user added_push and the list-wide added_push_default are set by separate entries.
     * Turning the user's switch off afterwards leaves added_push false even though the default was
     * set in between.
     */
    @Test fun notifyWhenItemsAreAddedForMeAndForEveryone() {
        val lid = newList("Shop")
        open(lid).use { sc ->
            menu("lm-added")
            until { truthy(list(lid)?.get("added_push")) }
            rule.says(sc, "You will be notified when items are added")
            menu("lm-addedall")
            until { truthy(list(lid)?.get("added_push_default")) }
            flip("lm-added", "On")
            until { list(lid)?.get("added_push") == false }
        }
    }

    @Test fun changesTheTypeAndUndoesIt() {
        val lid = newList("Weekly")
        open(lid).use { sc ->
            menu("lm-type"); tap("type-grocery"); tap("type-change")
            until { list(lid)?.get("kind") == "grocery" }
            rule.says(sc, "Changed to Grocery")
            // If no snackbar is current, nothing happens here and the wait below times out.
            sc.onActivity { it.snack.currentSnackbarData?.performAction() }
            until { list(lid)?.get("kind") == "todo" }
        }
    }

    /**
     * A section dated yesterday with a ticked item gives tidy something to act on the moment it is
     * turned on.
     */
    @Test fun tidyPastDaysOnTidiesAndOffStops() {
        val lid = newList("Days")
        // LocalDate.toString gives the ISO yyyy-MM-dd form the section's date field is sent in.
        val sec = long_(o(Stand.call("POST", "/api/lists/$lid/sections", J.obj("name" to "Yesterday", "date" to LocalDate.now().minusDays(1).toString()), tok)["section"])?.get("id"))!!
        val bins = long_(o(Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to "Bins", "section_id" to sec), tok)["item"])?.get("id"))!!
        // The item is ticked on the server before the app opens, so the app loads it already
        // checked.
        Stand.call("PATCH", "/api/items/$bins", J.obj("checked" to true), tok)
        open(lid).use { sc ->
            menu("lm-tidy")
            // One wait covers both the setting and its effect: tidy is on and the list has no
            // sections left.
            until { truthy(list(lid)?.get("tidy")) && jobjs(page(lid)["sections"]).isEmpty() }
            rule.says(sc, "Tidied Yesterday")
            menu("lm-tidynow")
            // A tidy run straight after the first finds nothing left and says so.
            rule.says(sc, "Nothing to Tidy")
            flip("lm-tidy", "On")
            until { list(lid)?.get("tidy") == false }
        }
    }

    @Test fun autoSortLearnsWhereAnItemWasMovedAndForgetsItAndPlanTogetherTurnsOn() {
        val lid = newList("Groceries", "grocery")
        // These ids are left nullable, with no !!, and compared as they are with the section_id
        // read back later.
        val dairy = long_(o(Stand.call("POST", "/api/lists/$lid/sections", J.obj("name" to "Dairy"), tok)["section"])?.get("id"))
        val bakery = long_(o(Stand.call("POST", "/api/lists/$lid/sections", J.obj("name" to "Bakery"), tok)["section"])?.get("id"))
        /** Adds "oat milk" as a user types it and, once filed, runs [then] and deletes it on the server: the section
         *  it was in. The app reads the list again for the delete, and with it what auto-sort learned by then. */
        fun oatMilk(then: () -> Unit = {}): Long? {
            until { rule.count("additem") > 0 }
            rule.onNodeWithTag("additem").performTextInput("oat milk"); rule.onNodeWithTag("additem").performImeAction()
            fun row() = jobjs(page(lid)["items"]).singleOrNull { it["text"] == "oat milk" }
            until { row() != null }
            then()
            // Shown from the app's own read first: else a read still on its way could leave the screen without it,
            // holding neither the line nor what was learned, and the next line was sorted by that.
            until { rule.onAllNodesWithText("oat milk", substring = true).fetchSemanticsNodes().isNotEmpty() }
            val r = row()!!
            // The delete happens on the server, with r read beforehand, so the returned section is
            // the one the item held once [then] had run.
            Stand.call("DELETE", "/api/items/${r["id"]}", token = tok)
            until { rule.onAllNodesWithText("oat milk", substring = true).fetchSemanticsNodes().isEmpty() }
            return long_(r["section_id"])
        }
        open(lid).use { sc ->
            // Moved out of Dairy, where auto-sort filed it, into Bakery: the next one goes there, until it forgets.
            oatMilk {
                rule.says(sc, "Sorted into Dairy")
                sc.onActivity { it.snack.currentSnackbarData?.performAction() }
                tap("sortmove-$bakery")
                // Waits until the move is stored on the server, so the delete that follows reads
                // Bakery as the item's section.
                until { long_(jobjs(page(lid)["items"]).single { it["text"] == "oat milk" }["section_id"]) == bakery }
            }
            // The second oat milk is filed into Bakery from the learned move. Forgetting while it
            // is on the list does not move it, so Bakery is returned.
            assertEquals(bakery, oatMilk {
                menu("lm-autosort"); tap("confirm-autosort")
                rule.says(sc, "Auto-sort forgot what it learned")
            })
            // Once the learned move is forgotten, a third one is filed into Dairy, as the first
            // one was.
            assertEquals(dairy, oatMilk())
            menu("lm-plan")
            until { truthy(list(lid)?.get("plan")) }
            rule.says(sc, "Plan Together On")
        }
    }

    @Test fun archivesAndDeletesFromTheListMenu() {
        val kept = newList("Old")
        val gone = newList("Spare")
        open(kept).use {
            menu("lm-archive"); tap("confirm-archive")
            // Waits until the list is archived on the server and the app has left the list screen,
            // because the menu button is gone.
            until { truthy(list(kept)?.get("archived")) && rule.count("listmenu") == 0 }
        }
        open(gone).use {
            // Deleting takes two confirmations, del-ok then confirmdelete. The wait treats an
            // error key in the list's response as the list being gone.
            menu("lm-delete"); tap("del-ok"); tap("confirmdelete")
            until { page(gone)["error"] != null && rule.count("listmenu") == 0 }
        }
    }

    @Test fun aShiftsListsCalendarTitleModeTitlesItsGoogleEventsAndItsCalendarLinkIsMadeAndDeleted() {
        val lid = newList("City Hospital", "shifts")
        // A shift type named Day with code D, running from 07:00 to 15:00. Its id places one shift
        // on today.
        val type = o(Stand.call("POST", "/api/lists/$lid/shift-types", J.obj("name" to "Day", "code" to "D", "start" to "07:00", "end" to "15:00"), tok)["type"])
        val today = LocalDate.now().toString()
        val sid = o(Stand.call("POST", "/api/lists/$lid/shifts", J.obj("date" to today, "type_id" to type?.get("id")), tok)["shift"])?.get("id")
        fun board() = Stand.call("GET", "/api/lists/$lid/shifts", token = tok)
        open(lid).use { sc ->
            tap("sh-remind"); tap("sh-title-both"); tap("sh-remindsave")
            until { o(board()["settings"])?.get("title_mode") == "both" }
            tap("sh-export")
            // With mode both, the row's title holds the type's name with its code in brackets, and
            // the list's name, as the expected string shows.
            until { rule.onAllNodesWithText("Ann · Day (D) · City Hospital").fetchSemanticsNodes().isNotEmpty() }
            tap("sh-export-$sid")
            var opened: String? = null
            // Robolectric records the intent the export tap started, and its data string is the
            // calendar link. If no activity was started, opened stays null and Uri.parse fails.
            sc.onActivity { opened = shadowOf(it).nextStartedActivity?.dataString }
            val link = Uri.parse(opened)
            assertEquals("Ann · Day (D) · City Hospital", link.getQueryParameter("text"))
            // Worked case: the ISO date loses its dashes, becoming eight digits. Start 07:00
            // becomes T070000 and end 15:00 becomes T150000, so dates reads
            // <day>T070000/<day>T150000.
            assertEquals(today.replace("-", "") + "T070000/" + today.replace("-", "") + "T150000", link.getQueryParameter("dates"))
            tap("sh-exportmake")
            // Waits until the server reports an export link and a node tagged sh-exporturl shows
            // that exact text. While no link exists the let yields null, hence the == true.
            until { s(board()["export"])?.let { url -> rule.onAllNodes(hasTestTag("sh-exporturl") and hasText(url)).fetchSemanticsNodes().isNotEmpty() } == true }
            tap("sh-exportdel")
            // After the delete, both the server's export field and the URL row must be gone.
            until { board()["export"] == null && rule.count("sh-exporturl") == 0 }
        }
    }
}
