/*
 * Covers Today, the day roll-over, Search and list History. Each test seeds lists and items on the
 * backend with the token of the account this test instance made, launches the app signed in as
 * that account, and checks both the screen and the server's state. The small helpers wrap
 * rule.until, so each tap first waits for its target, since screens fill in from network answers.
 * The dates come from the device clock when the test object is built. The last test calls the rule
 * objects and the repository's offline search directly, without a screen.
 */
package com.obbetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.MainListRules
import com.obbetro.app.ui.Screen
import com.obbetro.app.ui.SearchMem
import com.obbetro.app.ui.SearchRules
import com.obbetro.app.ui.historyWhen
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Today (with the day roll-over), Search and a list's History. */
@RunWith(RobolectricTestRunner::class)
class TodayTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    /**
     * JUnit builds a new instance for each test method, so every test gets its own account and
     * token here.
     */
    private val auth = Stand.newUser()
    private val tok = s(auth["token"])!!
    /**
     * ISO dates as LocalDate.toString gives them (year-month-day), sent to the server as due_date
     * and compared with what it answers.
     */
    private val today = LocalDate.now().toString()
    private val yesterday = LocalDate.now().minusDays(1).toString()

    /**
     * The new list's id from the create answer; !! fails the test if the answer had none.
     */
    private fun newList(name: String): Long =
        long_(o(Stand.call("POST", "/api/lists", J.obj("name" to name), tok)["list"])?.get("id"))!!
    /**
     * Extra fields are merged after "text", so add(lid, "Pay rent", "due_date" to yesterday) posts
     * both keys, and a pair named "text" would replace the text.
     */
    private fun add(lid: Long, text: String, vararg f: Pair<String, Any?>) =
        Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to text).apply { putAll(f) }, tok)
    private fun page(lid: Long) = Stand.call("GET", "/api/lists/$lid", token = tok)
    /**
     * First item whose text matches exactly; first throws when none does, which fails the test.
     */
    private fun item(lid: Long, text: String) = jobjs(page(lid)["items"]).first { it["text"] == text }
    /**
     * The list's history hours as the server gives them; each row carries a time t and an item
     * count n.
     */
    private fun hours(lid: Long) = jobjs(Stand.call("GET", "/api/lists/$lid/snapshots", token = tok)["hours"])

    private fun until(cond: () -> Boolean) = rule.until(cond)
    /**
     * Substring match, so a text is found inside a longer row or message.
     */
    private fun see(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(tag: String) { until { rule.count(tag) > 0 }; rule.onNodeWithTag(tag).performClick() }
    /**
     * Home menu entries can sit below the fold, so each is scrolled to before the click.
     */
    private fun menu(tag: String) { tap("home-menu"); until { rule.count(tag) > 0 }; rule.onNodeWithTag(tag).performScrollTo().performClick() }
    /**
     * onFirst because a substring can match several nodes, such as a row and a snackbar naming the
     * same hour.
     */
    private fun tapText(text: String) { see(text); rule.onAllNodesWithText(text, substring = true).onFirst().performClick() }
    private fun says(sc: ActivityScenario<MainActivity>, part: String) = rule.says(sc, part)
    /**
     * Opens the list through its link, signed in as this test's account.
     */
    private fun openList(lid: Long) =
        Stand.launch(auth, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/list/$lid"), app, MainActivity::class.java))

    @Test fun todayFromTheHomeMenuShowsEarlierAndTodayAndMovesLeftoversToToday() {
        val lid = newList("Errands")
        add(lid, "Pay rent", "due_date" to yesterday)
        add(lid, "Call mum", "due_date" to today)
        Stand.launch(auth).use { sc ->
            menu("menu-today")
            see("Call mum"); see("Pay rent")
            rule.onNodeWithText("Earlier").assertExists()
            // The Earlier row names the day the task was due, formatted by MainListRules.fmtDay as
            // the screen does.
            rule.onNodeWithText("from ${MainListRules.fmtDay(yesterday)}").assertExists()
            // Each list has its own move button; its tag carries the list id.
            tap("today-move-$lid")
            // The server must show the new due date before the snackbar is checked.
            until { item(lid, "Pay rent")["due_date"] == today }
            says(sc, "Moved 1 to Today")
            // With nothing overdue left, the Earlier heading goes while the moved task stays on
            // Today.
            until { rule.onAllNodesWithText("Earlier").fetchSemanticsNodes().isEmpty() }
            see("Pay rent")
        }
    }

    /**
     * Two lists each hold a task due yesterday: the first is moved, the second left.
     */
    @Test fun aListAsksOnceADayToMoveLeftoversOrLeaveThem() {
        val moved = newList("Week")
        add(moved, "Fix the tap", "due_date" to yesterday)
        val left = newList("Later")
        add(left, "Sort photos", "due_date" to yesterday)
        openList(moved).use { sc ->
            see("Fix the tap")
            tap("roll-move")
            until { item(moved, "Fix the tap")["due_date"] == today }
            // The section the moved task now sits in, found by the item's section_id: a move puts
            // it in a section named Today.
            val sec = jobjs(page(moved)["sections"]).first { long_(it["id"]) == long_(item(moved, "Fix the tap")["section_id"]) }
            assertEquals("Today", sec["name"])
            says(sc, "Moved 1 task to Today")
            // Switches to the other list in the same activity, so that list asks its own roll-over
            // question.
            sc.onActivity { it.go(Screen.ListS(left)) }
            see("Sort photos")
            tap("roll-leave")
            // Leaving clears the list's rollover field on the server while the due date stays
            // yesterday.
            until { page(left)["rollover"] == null }
            assertEquals(yesterday, item(left, "Sort photos")["due_date"])
        }
    }

    @Test fun searchFindsAnItemOpensItsListAndKeepsTheQuery() {
        val lid = newList("Garden")
        add(lid, "Water the roses", "note" to "before noon")
        // SearchMem.q is held for the whole process; emptying it stops a query left by another
        // test from starting a search.
        SearchMem.q = ""
        Stand.launch(auth).use { sc ->
            menu("menu-search")
            rule.onNodeWithTag("srch-q").performTextInput("roses")
            until { rule.count("srch-hit") > 0 }
            rule.onNodeWithTag("srch-hit").performClick()
            // The search field gone means the hit has opened its list.
            until { rule.count("srch-q") == 0 }
            var top: Screen? = null
            // The last screen on the stack is the one on top.
            sc.onActivity { top = it.stack.last() }
            assertEquals(Screen.ListS(lid), top)
            see("Water the roses")
            sc.onActivity { it.back() }
            // Emptying the field brings up recent searches, where the earlier query was kept.
            rule.onNodeWithTag("srch-q").performTextReplacement("")
            until { rule.count("srch-recent-item") > 0 }
            rule.onNodeWithText("roses").assertExists()
        }
    }

    @Test fun historyPreviewsAnHourAndRestoresItInPlaceAndAsACopy() {
        val lid = newList("Pantry")
        add(lid, "Rice")
        openList(lid).use { sc ->
            see("Rice")
            tap("listmenu"); tap("lm-history")
            // The first hour row; its t names the row through historyWhen.
            val before = hours(lid).first()
            tapText(historyWhen(long_(before["t"])!!))
            // The preview states how many items the list had in that hour.
            see("1 Items Then")
            tapText("Restore")
            // The snackbar names the end of that hour: t + 3_599_999 is one millisecond short of
            // an hour after t.
            says(sc, "Restored to ${historyWhen(long_(before["t"])!! + 3_599_999)}")
            // A restore makes a new snapshot, so the first hour's count n grows.
            until { long_(hours(lid).first()["n"])!! > long_(before["n"])!! }
            // The snackbar names the same hour as the row: let it go first.
            sc.onActivity { it.snack.currentSnackbarData?.dismiss() }
            // The snackbar names the same hour as the row; waiting for it to go keeps the next
            // tapText from hitting it.
            until { rule.onAllNodesWithText("Restored to", substring = true).fetchSemanticsNodes().isEmpty() }
            tap("listmenu"); tap("lm-history")
            tapText(historyWhen(long_(before["t"])!!))
            tapText("As a Copy")
            // The copy is named from the original with a suffix in parentheses; the wait lasts
            // until the server lists it.
            until { jobjs(Stand.call("GET", "/api/lists", token = tok)["lists"]).any { s(it["name"])!!.startsWith("Pantry (") } }
            val copy = jobjs(Stand.call("GET", "/api/lists", token = tok)["lists"]).first { s(it["name"])!!.startsWith("Pantry (") }
            assertEquals(listOf("Rice"), jobjs(page(long_(copy["id"])!!)["items"]).map { it["text"] })
            var top: Screen? = null
            // After making the copy the app opens it, so the top screen becomes that list.
            until { sc.onActivity { top = it.stack.last() }; top == Screen.ListS(long_(copy["id"])!!) }
        }
    }

    @Test fun searchRulesAndTheOfflineSearchOverWhatThisPhoneOpened() {
        // remember trims and lowercases the query, puts it first and drops its duplicate: " eggs "
        // on [milk, Eggs] gives [eggs, milk].
        assertEquals(listOf("eggs", "milk"), SearchRules.remember(listOf("milk", "Eggs"), " eggs "))
        // The one-letter query " a " leaves the list as it was.
        assertEquals(listOf("milk"), SearchRules.remember(listOf("milk"), " a "))
        // The list holds five: adding q1 to q2..q6 gives q1..q5, dropping q6 at the end.
        assertEquals((1..5).map { "q$it" }, SearchRules.remember((2..6).map { "q$it" }, "q1"))
        val lid = newList("Garden shed")
        add(lid, "Rake")
        // Rake is checked on the server, so it counts as done.
        Stand.call("PATCH", "/api/items/${long_(item(lid, "Rake")["id"])}", J.obj("checked" to true), tok)
        // Puts the account in the app's session so repository calls carry its token.
        Stand.signIn(app, auth)
        // Fetching through the repository stores the list on the phone, which searchLocal then
        // reads; blocking keeps the main looper turning meanwhile.
        blocking { app.repo.get("/api/lists"); app.repo.get("/api/lists/$lid") }
        // A list matched by its name alone stays, with no hits.
        val byName = SearchRules.groups(blocking { app.repo.searchLocal("shed") }, false)
        // The list matches by its name alone and is kept as a group.
        assertEquals(listOf("Garden shed"), byName.map { o(it.first["list"])?.get("name") })
        // A name match brings no item hits with it.
        assertTrue(byName[0].second.isEmpty())
        // A done item shows only with Show Done.
        val done = blocking { app.repo.searchLocal("rake") }
        // Without Show Done, the only hit is done, so no group is left.
        assertTrue(SearchRules.groups(done, false).isEmpty())
        assertEquals(listOf("Rake"), SearchRules.groups(done, true).single().second.map { it["text"] })
        // The question counts the tasks and joins the day names with "and".
        assertEquals("2 tasks from Monday and Tuesday aren't done. Move them to today?",
            MainListRules.rolloverQuestion(2, listOf("Monday", "Tuesday")))
    }
}
