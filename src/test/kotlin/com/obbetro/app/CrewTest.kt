/*
 * Drives the crew-pay screens end to end against the Stand server, and checks each result both on
 * screen and through the crew API. Each UI test first creates a crew list, workers and jobs over
 * HTTP. It then opens MainActivity on a deep link to that list, taps tagged nodes and polls the
 * API until the server shows each change. The last test checks CrewMath's pay, money-parsing and
 * display rules directly, using fixed dates and cents. Money is in cents throughout, and day units
 * count half days, so 2 is a full day.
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
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.CrewMath
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Crew pay: jobs, workers, day entries (day roster, copy day, week grid) and pay. */
@RunWith(RobolectricTestRunner::class)
class CrewTest {
    /**
     * Empty rule: it starts no activity itself, and each test attaches it to the activity that
     * Stand.launch starts.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each read fetches the running test's application context instead of keeping one
     * from construction.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    /**
     * JUnit makes a new instance for each test, so every test signs up its own user and sees no
     * other test's lists.
     */
    private val auth = Stand.newUser()
    /**
     * Bearer token for the direct API calls below; the !! fails the test at once if sign-up
     * returned none.
     */
    private val tok = s(auth["token"])!!

    /**
     * Creates a list of kind crew over the API and returns its id, read from list.id in the
     * response.
     */
    private fun crewList(): Long = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to "Deck Crew", "kind" to "crew"), tok)["list"])?.get("id"))!!
    private fun crew(lid: Long) = Stand.call("GET", "/api/lists/$lid/crew", token = tok)
    /**
     * Adds a worker paid by the day. The rate is sent as typed text and comes back in cents, so
     * "200" earns 20000 for a full day.
     */
    private fun worker(lid: Long, name: String, rate: String): Long =
        long_(o(Stand.call("POST", "/api/lists/$lid/crew/workers", J.obj("name" to name, "rate" to rate, "pay_by" to "day"), tok)["worker"])?.get("id"))!!
    /**
     * Creates a job starting on start with the given workers on it. The vararg LongArray becomes a
     * List<Any?> so that J.obj can carry it as a JSON array.
     */
    private fun job(lid: Long, name: String, start: String, vararg wids: Long): Long =
        long_(o(Stand.call("POST", "/api/lists/$lid/crew/jobs", J.obj("name" to name, "start_date" to start,
            "worker_ids" to wids.map { it }.toMutableList<Any?>()), tok)["job"])?.get("id"))!!
    /**
     * Fetches one job with the computed fields the assertions read: days, due_total, paid_total,
     * payments_count and closed.
     */
    private fun jobView(lid: Long, jid: Long) = o(Stand.call("GET", "/api/lists/$lid/crew/jobs/$jid", token = tok)["job"])!!

    /**
     * Launches the app signed in as this test's user on the list's deep link, and returns once the
     * jobs tab (crew-jobs) has drawn; callers close it with use.
     */
    private fun open(lid: Long): ActivityScenario<MainActivity> =
        Stand.launch(auth, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/list/$lid"), app, MainActivity::class.java))
            .also { until { rule.count("crew-jobs") > 0 } }
    private fun until(cond: () -> Boolean) = rule.until(cond)
    /**
     * Waits for the tagged node to exist before clicking, because screens load from the server
     * asynchronously and an early click would find no node.
     */
    private fun tap(tag: String) { until { rule.count(tag) > 0 }; rule.onNodeWithTag(tag).performClick() }
    /**
     * The same wait-then-click as tap, but by exact visible text; onNodeWithText needs exactly one
     * match, so the text must be unique on screen.
     */
    private fun tapText(text: String) { until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }; rule.onNodeWithText(text).performClick() }
    /**
     * Waits until some node contains text as a substring, so a title inside longer text also
     * counts.
     */
    private fun shows(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /** Scrolls the open job page until a node matching [m] shows (waiting for it to come). */
    private fun scrollTo(m: SemanticsMatcher) = until {
        // performScrollToNode throws while no child matches, so runCatching turns each failure
        // into another poll until the node has loaded.
        runCatching { rule.onNodeWithTag("crew-jobpage").performScrollToNode(m) }.isSuccess
    }

    @Test fun createsAJobAndOpensIt() {
        val lid = crewList()
        worker(lid, "Bob Stone", "200")
        open(lid).use {
            tap("crew-newjob")
            rule.setText("crew-jobname", "Smith deck")
            tap("crew-ok")
            // The server's copy decides when the create has finished. The name typed as "Smith
            // deck" is expected back title-cased as "Smith Deck".
            until { jobjs(crew(lid)["jobs"]).any { it["name"] == "Smith Deck" } }
            // The only worker starts ticked on a new job, and the new job opens.
            assertEquals(listOf(long_(jobjs(crew(lid)["workers"]).single()["id"])),
                jobjs(crew(lid)["jobs"]).single()["worker_ids"].let { (it as List<*>).map { id -> long_(id) } })
            until { rule.count("crew-jobpage") > 0 }
            shows("Smith Deck")
        }
    }

    @Test fun addsAWorkerWithADayRate() {
        val lid = crewList()
        open(lid).use {
            tap("crew-tab-crew")
            tap("crew-addworker")
            rule.setText("crew-wname", "ann lee")
            // The name is typed in lower case and the rate with cents, to check that the worker is
            // saved title-cased with a rate of 15050 cents.
            rule.setText("crew-wrate", "150.50")
            tap("crew-ok")
            until { jobjs(crew(lid)["workers"]).any { it["name"] == "Ann Lee" } }
            val w = jobjs(crew(lid)["workers"]).single()
            assertEquals(15050L, long_(w["rate"]))
            // The dialog makes no pay-by choice here, so day is the expected default.
            assertEquals("day", w["pay_by"])
            until { rule.count("crew-worker") > 0 }
            shows("Ann Lee")
        }
    }

    @Test fun entersADayOnTheRosterThenSeesAndMarksThePay() {
        val lid = crewList()
        // Uses the server's today so that the job start and the day entry agree with the server,
        // not with the test machine's clock.
        val today = s(crew(lid)["today"])!!
        val bob = worker(lid, "Bob Stone", "200")
        val jid = job(lid, "Smith Deck", today, bob)
        open(lid).use {
            tapText("Smith Deck")
            tap("crew-addday")
            // Ticking the worker on the day roster and confirming saves a full day (units 2) for
            // today.
            tapText("Bob Stone")
            tap("crew-ok")
            until { jobjs(jobView(lid, jid)["days"]).any { long_(it["worker_id"]) == bob && it["date"] == today && long_(it["units"]) == 2L } }
            // A full day at $200 a day is owed.
            assertEquals(20000L, long_(jobView(lid, jid)["due_total"]))
            // Bob's settle card must show $200; matching the tag and the descendant text together
            // ties the amount to that card.
            scrollTo(hasTestTag("crew-settle") and hasAnyDescendant(hasText("$200", substring = true)))
            scrollTo(hasTestTag("crew-pay"))
            // Paying records one payment for everything owed, so paid_total becomes 20000 and
            // due_total drops to 0.
            tap("crew-pay")
            tap("crew-ok")
            until { long_(jobView(lid, jid)["payments_count"]) == 1L }
            val j = jobView(lid, jid)
            assertEquals(20000L, long_(j["paid_total"]))
            assertEquals(0L, long_(j["due_total"]))
            scrollTo(hasText("Everything worked so far is paid."))
        }
    }

    @Test fun copiesYesterdaysCrewAndTicksADayOnTheWeekGrid() {
        val lid = crewList()
        val today = s(crew(lid)["today"])!!
        // Yesterday is derived from the server's today with the app's own date helper.
        val yesterday = CrewMath.addDays(today, -1)
        val bob = worker(lid, "Bob Stone", "200")
        val cy = worker(lid, "Cy Park", "100")
        val jid = job(lid, "Smith Deck", yesterday, bob, cy)
        // Seeds a half day (units 1) for Bob yesterday only. Cy has no entry, so copying
        // yesterday's crew gives Cy nothing today and his week cell starts as not worked.
        Stand.call("PUT", "/api/lists/$lid/crew/jobs/$jid/days", J.obj("worker_id" to bob, "date" to yesterday, "units" to 1), tok)
        // Finds worker w's entry on date d in a fresh job view, or null if there is none.
        fun day(w: Long, d: String) = jobjs(jobView(lid, jid)["days"]).firstOrNull { long_(it["worker_id"]) == w && it["date"] == d }
        open(lid).use {
            tapText("Smith Deck")
            tap("crew-copyday")
            tap("crew-ok")
            // Bob's half day is copied to today as a half day.
            until { day(bob, today) != null }
            assertEquals(1L, long_(day(bob, today)!!["units"]))
            tap("crew-vweek")
            // The week grid cell is found by its accessibility text, built from the worker's name
            // and CrewMath.dayLong(today). Clicking an unworked cell gives a full day.
            val cell = "Cy Park, ${CrewMath.dayLong(today)}: not worked"
            until { rule.onAllNodesWithContentDescription(cell).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription(cell).performClick()
            until { day(cy, today) != null }
            assertEquals(2L, long_(day(cy, today)!!["units"]))
            // Bob's two half days at $200 and Cy's full day at $100.
            until { long_(jobView(lid, jid)["due_total"]) == 30000L }
        }
    }

    @Test fun closesAPaidJobReopensItAndUndoesTheLastPayment() {
        val lid = crewList()
        val today = s(crew(lid)["today"])!!
        val bob = worker(lid, "Bob Stone", "200")
        val jid = job(lid, "Smith Deck", today, bob)
        // Seeds a full day and pays it through the API, so the screen opens on a job with nothing
        // owed and one payment.
        Stand.call("PUT", "/api/lists/$lid/crew/jobs/$jid/days", J.obj("worker_id" to bob, "date" to today, "units" to 2), tok)
        Stand.call("POST", "/api/lists/$lid/crew/jobs/$jid/pay", J.obj("paid_on" to today), tok)
        open(lid).use {
            tapText("Smith Deck")
            scrollTo(hasTestTag("crew-close")); tap("crew-close")
            // Closing takes an extra confirm tap before OK.
            tap("crew-closeconfirm"); tap("crew-ok")
            until { jobView(lid, jid)["closed"] == true }
            scrollTo(hasTestTag("crew-reopen")); tap("crew-reopen"); tap("crew-ok")
            until { jobView(lid, jid)["closed"] == false }
            // Undoing the only payment brings the 20000 back as owed, and the pay button back onto
            // the page.
            scrollTo(hasTestTag("crew-unpay")); tap("crew-unpay"); tap("crew-ok")
            until { long_(jobView(lid, jid)["payments_count"]) == 0L }
            assertEquals(20000L, long_(jobView(lid, jid)["due_total"]))
            scrollTo(hasTestTag("crew-pay"))
        }
    }

    /**
     * Rates are dated, and the sum below holds only if 2026-01-31 is priced at 20000 and
     * 2026-02-02 at 30000: 10000 + 30000 + 1000 = 41000.
     */
    @Test fun payRulesCountHalfDaysRateChangesAndAdvances() {
        val rates = listOf(J.obj("cents" to 20000L, "from_date" to "2026-01-01"), J.obj("cents" to 30000L, "from_date" to "2026-02-01"))
        val days = listOf(J.obj("date" to "2026-01-31", "units" to 1L), J.obj("date" to "2026-02-02", "units" to 2L))
        val s = CrewMath.settleWorker(days, rates, listOf(J.obj("kind" to "advance", "cents" to 5000L), J.obj("kind" to "bonus", "cents" to 1000L)))
        // ½ day at $200 + a day at $300 + $10 bonus, less the $50 advance taken back.
        assertEquals(41000L, long_(s["gross"]))
        // Owed is gross less the advance (41000 − 5000 = 36000), leaving no advance outstanding;
        // the units add up to 1 + 2 = 3 half days.
        assertEquals(36000L, long_(s["owed"]))
        assertEquals(0L, long_(s["adv_left"]))
        assertEquals(3L, long_(s["units"]))
        // An advance bigger than the pay carries over as owed back.
        val over = CrewMath.settleWorker(listOf(J.obj("date" to "2026-01-05", "units" to 2L)), rates, listOf(J.obj("kind" to "advance", "cents" to 25000L)))
        // A full day earns 20000 against a 25000 advance. Owed stops at 0, the 5000 left over
        // stays in adv_left, and paid_now reports it as −5000.
        assertEquals(0L, long_(over["owed"]))
        assertEquals(5000L, long_(over["adv_left"]))
        assertEquals(-5000L, long_(over["paid_now"]))
        // Typed money and its display.
        assertEquals(120050L, CrewMath.parseCents("1,200.50"))
        assertEquals(120050L, CrewMath.parseCents("1.200,50"))
        assertEquals(null, CrewMath.parseCents("12.345"))
        assertEquals("$1,200.50", CrewMath.money(120050L, "USD"))
        // Negative amounts use the Unicode minus sign, and whole-dollar amounts drop the cents.
        assertEquals("\u2212$50", CrewMath.money(-5000L, "USD"))
        // 3 units are three half days, shown as 1½ days.
        assertEquals("1½ days", CrewMath.daysText(3L))
    }
}
