package com.obbetro.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obbetro.app.ui.RExpense
import com.obbetro.app.ui.RoadMapData
import com.obbetro.app.ui.RoadMoneyRules
import com.obbetro.app.ui.RoadPlanMath
import com.obbetro.app.ui.TLeg
import com.obbetro.app.ui.TravelCore
import com.obbetro.app.ui.TravelParse
import com.obbetro.app.ui.Trip
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Road trips (travelogue_v2) and the vacation travel log, reached from the home screen. Not tested:
 * scanning a booking screenshot (on-device OCR), receipt photos, the route map and place search
 * (device and map services; the stand-in has no geocoder) and the report PDF (the stand-in makes none).
 */
@RunWith(RobolectricTestRunner::class)
class RoadTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val auth = Stand.newUser()
    private val tok = s(auth["token"])!!
    private val uid = long_(o(auth["user"])?.get("id"))!!

    private fun vacation(): Long =
        long_(o(Stand.call("POST", "/api/lists", J.obj("name" to "Travel", "kind" to "vacation"), tok)["list"])?.get("id"))!!
    private fun trips(lid: Long) = jobjs(Stand.call("GET", "/api/road-trips?list_id=$lid", token = tok)["trips"])
    private fun full(tid: Long) = Stand.call("GET", "/api/road-trips/$tid", token = tok)
    private fun vacTrips(lid: Long) = jobjs(Stand.call("GET", "/api/lists/$lid/vacation", token = tok)["trips"])
    /** A road trip of this user's, from [start] to [end] days from today. */
    private fun trip(lid: Long, name: String, start: Long, end: Long, vararg regions: String): Long =
        long_(o(Stand.call("POST", "/api/road-trips", J.obj("list_id" to lid, "name" to name,
            "start_day" to LocalDate.now().plusDays(start).toString(), "end_day" to LocalDate.now().plusDays(end).toString(),
            "regions" to regions.toMutableList<Any?>(),
            "travellers" to mutableListOf<Any?>(J.obj("k" to "u$uid", "name" to "Ann Lee", "user_id" to uid))), tok)["trip"])?.get("id"))!!

    /** Opens the app at home (the road trips capability on) and taps the list's tile. */
    private fun home() = run { Caps.update(listOf("travelogue_v2")); Stand.launch(auth) }
    private fun until(cond: () -> Boolean) = rule.until(cond)
    private fun tap(tag: String) {
        until { rule.count(tag) > 0 }
        // Rows further down a scrolling page are brought into view first.
        runCatching { rule.onNodeWithTag(tag).performScrollTo() }
        rule.onNodeWithTag(tag).performClick()
    }
    private fun type(tag: String, text: String) = rule.setText(tag, text)
    /** Taps the snackbar's Undo once it has slid in (the clock stepped by hand so it can't time out). */
    private fun undo() {
        rule.mainClock.autoAdvance = false
        try {
            // The finish sheet lingers a moment (a delay on the main looper) before the Undo comes.
            until { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); rule.onAllNodesWithText("Undo").fetchSemanticsNodes().isNotEmpty() }
            rule.mainClock.advanceTimeBy(500)
            rule.onNodeWithText("Undo").performClick()
        } finally { rule.mainClock.autoAdvance = true }
    }

    @Test fun createsATripFromTheListThenAddsAStopAndChecksIn() {
        val lid = vacation()
        home().use {
            tap("tile-$lid"); tap("vac-tab-plan"); tap("road-new")
            type("road-trip-name", "Route 66"); tap("road-trip-save")
            until { trips(lid).any { it["name"] == "Route 66" } }
            val tid = long_(trips(lid).single()["id"])!!
            // The new trip opens in its plan.
            until { rule.count("road-plan") > 0 }
            tap("road-addstop"); type("road-stop-name", "Grand Canyon"); tap("road-stop-save")
            until { jobjs(full(tid)["stops"]).any { it["name"] == "Grand Canyon" } }
            val sid = long_(jobjs(full(tid)["stops"]).single()["id"])!!
            tap("road-stop-check-$sid")
            until { jobjs(full(tid)["stops"]).single()["done_at"] != null }
            until { rule.count("road-checkedin") > 0 }
        }
    }

    @Test fun homeCardOpensTheTripToAddAnExpenseThenFinishAndUndo() {
        val lid = vacation()
        val tid = trip(lid, "Coast Run", -1, 3)
        home().use {
            // The card shows this user's trip (another test's may linger until the home loads).
            until { rule.onAllNodesWithText("Coast Run").fetchSemanticsNodes().isNotEmpty() }
            tap("road-home-card")
            until { rule.count("road-plan") > 0 }
            tap("road-sub-budget"); tap("road-add-expense")
            type("road-exp-amt", "12.50"); tap("road-exp-save")
            until { jobjs(full(tid)["expenses"]).any { long_(it["amt"]) == 1250L } }
            tap("road-finish"); tap("road-finish-ok")
            until { s(o(full(tid)["trip"])?.get("finished_at")) != null }
            assertEquals(listOf("US"), vacTrips(lid).map { it["country"] })
            undo()
            until { s(o(full(tid)["trip"])?.get("finished_at")) == null }
            assertEquals(0, vacTrips(lid).size)
        }
    }

    @Test fun aFinishedTripWithACheckInInVirginiaShowsOnTheScratchMap() {
        val lid = vacation()
        val tid = trip(lid, "Blue Ridge", -3, -1, "VA")
        Stand.call("POST", "/api/road-trips/$tid/stops", J.obj("name" to "Shenandoah", "region" to "VA", "done" to true), tok)
        Stand.call("POST", "/api/road-trips/$tid/finish", J.obj(), tok)
        home().use {
            tap("tile-$lid"); tap("vac-tab-plan")
            until { rule.onAllNodesWithText("1 of 50 states", substring = true).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Scratch map, 1 US states visited").assertExists()
            // The map draws the outlines the app ships (assets): Virginia's is there to fill.
            until { RoadMapData.ready }
            assertEquals("Virginia", RoadMapData.stateName("VA"))
        }
    }

    @Test fun deletingATripFromItsPlanClosesItWithNoError() {
        val lid = vacation()
        val tid = trip(lid, "Old Road", 5, 7)
        home().use {
            tap("tile-$lid"); tap("vac-tab-plan"); tap("road-pending-$tid")
            until { rule.count("road-plan") > 0 }
            tap("road-plan-menu"); tap("road-m-edit"); tap("road-trip-delete")
            until { trips(lid).isEmpty() && rule.count("road-plan") == 0 && rule.count("road-trips") > 0 }
            // The live sync's news of the delete lands too; nothing reloads the deleted trip.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); rule.waitForIdle()
            assertEquals(0, rule.onAllNodesWithText("Trip not found").fetchSemanticsNodes().size)
        }
    }

    @Test fun aPastedBookingEmailGivesTheCountryOfItsAirport() {
        val lid = vacation()
        home().use {
            tap("tile-$lid"); tap("vac-new"); tap("vac-new-email")
            type("vac-email", "Booking reference: QX7K2P\nTP 1351 London Heathrow (LHR) to Lisbon (LIS)\n12 May 2026 10:05 12:40\n" +
                "TP 1350 Lisbon (LIS) to London Heathrow (LHR)\n19 May 2026 13:30 16:10\nTotal EUR 180.00")
            tap("vac-read")
            until { rule.count("vac-found") > 0 }
            assertEquals(0, rule.count("vac-missing"))
            tap("vac-save")
            until { vacTrips(lid).any { it["country"] == "PT" } }
            assertEquals(listOf("TAP Air Portugal"), jobjs(vacTrips(lid).single()["legs"]).map { it["airline"] }.distinct())
        }
    }

    @Test fun vacationTripGetsAFlightAndABooking() {
        val lid = vacation()
        val tid = long_(o(Stand.call("POST", "/api/lists/$lid/vacation/trips", Trip(country = "FR", cities = "Paris",
            arrive = "2025-05-01", leave = "2025-05-08").body(), tok)["trip"])?.get("id"))!!
        home().use {
            tap("tile-$lid")
            tap("vac-trip-$tid"); tap("vac-addleg")
            type("vac-leg-flight", "BA 304"); type("vac-leg-from", "LHR"); type("vac-leg-to", "CDG")
            tap("vac-leg-save")
            until { jobjs(vacTrips(lid).single()["legs"]).any { it["flight"] == "BA 304" && it["to"] == "CDG" } }
            tap("vac-trip-$tid"); tap("vac-addbooking")
            type("vac-book-ref", "QX7K2P"); type("vac-book-price", "250")
            tap("vac-book-save")
            until { jobjs(vacTrips(lid).single()["bookings"]).any { it["ref"] == "QX7K2P" && long_(it["price_cents"]) == 25000L } }
            // The flight is kept alongside the booking.
            assertEquals("BA 304", jobjs(vacTrips(lid).single()["legs"]).single()["flight"])
        }
    }

    @Test fun moneyTripAndFlightRules() {
        // Amounts: symbols and commas dropped, rounded to the cent, never negative.
        assertEquals(125050L, RoadMoneyRules.toCents("$1,250.50"))
        assertEquals(29L, RoadMoneyRules.toCents("0.29"))
        assertEquals(0L, RoadMoneyRules.toCents("abc"))
        // A split by amounts must add up to the expense; an equal split needs someone.
        assertEquals(true, RoadMoneyRules.valid("amt", 1000, 2, mapOf("a" to "6", "b" to "4")))
        assertEquals(false, RoadMoneyRules.valid("amt", 1000, 2, mapOf("a" to "6", "b" to "3")))
        assertEquals(false, RoadMoneyRules.valid("eq", 1000, 0, emptyMap()))
        // Paid and share per traveller: the odd cent to the first, deleted expenses left out.
        val totals = RoadMoneyRules.shareTotals(listOf(
            RExpense(id = 1, amt = 1000, byK = "a", split = listOf("a", "b", "c")),
            RExpense(id = 2, amt = 500, byK = "b", split = listOf("b"), deletedAt = "2026-01-01T00:00:00Z")))
        assertEquals(mapOf("a" to (1000L to 334L), "b" to (0L to 333L), "c" to (0L to 333L)), totals)
        // A road trip's dates and people.
        assertEquals("end", RoadPlanMath.tripErrors("T", "2026-05-10", "2026-05-01", 1)?.second)
        assertEquals("end", RoadPlanMath.tripErrors("T", "2026-01-01", "2026-05-01", 1)?.second)
        assertEquals("trav", RoadPlanMath.tripErrors("T", "2026-05-01", "2026-05-03", 0)?.second)
        assertNull(RoadPlanMath.tripErrors("T", "2026-05-01", "2026-05-03", 1))
        // A vacation trip and its flights.
        assertEquals("Left is before Arrived", TravelCore.problem(Trip(country = "FR", arrive = "2025-05-08", leave = "2025-05-01")))
        assertNull(TravelCore.problem(Trip(country = "FR", arrive = "2025-05-01", leave = "2025-05-08")))
        assertNotNull(TravelCore.legsProblem(listOf(TLeg("1", from = "London"))))
        assertNotNull(TravelCore.legsProblem(listOf(TLeg("1", depDate = "2025-05-02", arrDate = "2025-05-01"))))
        // A booking email that writes each flight's date and airports before its number: each
        // flight keeps its own dates and times, not the next flight's.
        val read = TravelParse.parse("Thu 12 Jun 2025\nLHR → JFK\nBA 117 09:00 12:00\n\nSat 14 Jun 2025\nJFK → LHR\nBA 118 18:00 06:00",
            TravelParse.Opts("2025-05-01", "en"), TravelParse.Index(emptyMap(), emptyMap()))
        assertEquals(listOf("BA 117 LHR-JFK 2025-06-12 09:00 2025-06-12 12:00", "BA 118 JFK-LHR 2025-06-14 18:00 2025-06-14 06:00"),
            read.trip.legs.map { "${it.flight} ${it.from}-${it.to} ${it.depDate} ${it.depTime} ${it.arrDate} ${it.arrTime}" })
    }
}
