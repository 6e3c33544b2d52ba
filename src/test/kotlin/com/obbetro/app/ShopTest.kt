/*
 * Tests shopping trips against the server. Each instance makes its own user and creates grocery
 * lists, items, stores and trips through Stand.call. It then opens MainActivity at a list or shop
 * route and polls both the server and the activity's screen stack. The last test calls the rule
 * objects TripStart, TripText, StoreSuggest and ShopRules directly, with no screen.
 */
package com.obbetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.TripStart
import com.obbetro.app.ui.TripText
import com.obbetro.app.ui.Screen
import com.obbetro.app.ui.ShopRules
import com.obbetro.app.ui.StoreSuggest
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Shopping trips: start one from a grocery list, shop it (tick, add, end, restart), and add to someone else's. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    /**
     * JUnit 4 builds a new instance for each test, so every test gets its own user and token.
     */
    private val ann = Stand.newUser()
    private val tok = s(ann["token"])!!

    /**
     * Lists are made with kind grocery, since the trip and quantity rules apply to those.
     */
    private fun grocery(name: String = "Food"): Long =
        long_(o(Stand.call("POST", "/api/lists", J.obj("name" to name, "kind" to "grocery"), tok)["list"])?.get("id"))!!
    private fun add(lid: Long, text: String) = Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to text), tok)
    /**
     * t lets a check read the list as another user.
     */
    private fun items(lid: Long, t: String = tok) = jobjs(Stand.call("GET", "/api/lists/$lid", token = t)["items"])
    private fun active() = jobjs(Stand.call("GET", "/api/trips/active", token = tok)["trips"])
    /**
     * Starts a trip over the API on one list and returns the trip's id.
     */
    private fun trip(lid: Long): Long = long_(o(Stand.call("POST", "/api/trips", J.obj("list_ids" to mutableListOf<Any?>(lid)), tok)["trip"])?.get("id"))!!

    private fun launch(auth: Map<String, Any?>, route: String): ActivityScenario<MainActivity> =
        Stand.launch(auth, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/$route"), app, MainActivity::class.java))
    private fun until(cond: () -> Boolean) = rule.until(cond)
    private fun tap(tag: String) { until { rule.count(tag) > 0 }; rule.onNodeWithTag(tag).performClick() }
    private fun see(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onActivity runs the block on the activity before returning, so t holds the top screen by the
     * time it is read.
     */
    private fun top(sc: ActivityScenario<MainActivity>): Screen? { var t: Screen? = null; sc.onActivity { t = it.stack.last() }; return t }
    private fun says(sc: ActivityScenario<MainActivity>, msg: String) = rule.says(sc, msg)

    @Test fun startShoppingFromAGroceryListAtAStoreOpensTheList() {
        // The Hardware list is never chosen; the trip is expected to hold only the list it was
        // started from.
        val lid = grocery(); grocery("Hardware")
        add(lid, "Milk")
        Stand.call("POST", "/api/stores", J.obj("name" to "Corner Shop"), tok)
        launch(ann, "list/$lid").use { sc ->
            tap("startshop")
            // A trip needs a list: the lists load on their own, and a store tapped before them is refused.
            until { rule.count("trip-pick") > 0 }
            // The stores sit below the fold of the lazy page once they have loaded.
            until { runCatching { rule.onNodeWithTag("starttrip").performScrollToNode(hasText("Corner Shop")) }.isSuccess }
            rule.onNodeWithText("Corner Shop").performClick()
            until { active().isNotEmpty() }
            val t = active().single()
            assertEquals(listOf(lid), jobjs(t["lists"]).map { long_(it["id"]) })
            assertEquals("Corner Shop", o(t["store"])?.get("name"))
            // Starting from a list leaves the user on that list rather than on the shop screen.
            until { top(sc) == Screen.ListS(lid) }
        }
    }

    @Test fun shopTicksAndAddsThenEndingOffersARestart() {
        val lid = grocery()
        add(lid, "Milk")
        val tid = trip(lid)
        launch(ann, "shop/$tid").use { sc ->
            see("Milk")
            // TripStart.status builds the expected header, so the check follows any change in
            // wording.
            rule.onNodeWithText(TripStart.status(false, true, null)).assertExists()
            until { rule.onAllNodesWithContentDescription("Not done: Milk").fetchSemanticsNodes().isNotEmpty() }
            // The tick button is found by a content description that names the item.
            rule.onNodeWithContentDescription("Not done: Milk").performClick()
            until { items(lid).any { it["text"] == "Milk" && truthy(it["checked"]) } }
            // The entry is parsed on a grocery list, so the saved text is only checked for
            // containing "juice".
            rule.onNodeWithTag("addbar").performTextInput("2 gal juice")
            tap("addbar-add")
            until { items(lid).any { s(it["text"])?.contains("juice", true) == true } }
            // The new row moves End Trip down: a tap before the page reloads can end up off the button.
            until { rule.onAllNodesWithText("juice", substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty() }
            tap("tripend")
            until { active().isEmpty() }
            says(sc, "Trip ended")
            // Running the snackbar's action starts a new trip, which the test then expects to see.
            sc.onActivity { it.snack.currentSnackbarData?.performAction() }
            until { active().size == 1 }
            val again = long_(active().single()["id"])!!
            assertTrue(again != tid)
            until { top(sc) == Screen.Shop(again) }
        }
    }

    @Test fun addingToSomeoneElsesTripSaysTheShopperWillSeeIt() {
        val lid = grocery()
        // Bob is invited to Ann's list so he can open her trip.
        val bob = Stand.newUser(name = "Bob Ray")
        Stand.call("POST", "/api/lists/$lid/invite", J.obj("email" to o(bob["user"])?.get("email")), tok)
        val tid = trip(lid)
        launch(bob, "shop/$tid").use { sc ->
            see("Ann Lee is shopping")
            rule.onNodeWithTag("addbar").performTextInput("bread")
            tap("addbar-add")
            until { items(lid).any { it["text"] == "bread" } }
            says(sc, "Added — Ann Lee will see it now")
        }
    }

    @Test fun tripRulesAskForAListAndPhraseAddsAndLocks() {
        // A blank store name with true asks for a store, false with nothing asks for a list, and a
        // named store with 1 passes with null.
        assertEquals(TripStart.TYPE_STORE, TripStart.check(true, " ", 0))
        assertEquals(TripStart.PICK_LIST, TripStart.check(false, "", 0))
        assertNull(TripStart.check(true, "Aldi", 1))
        assertEquals("Added", TripText.toast("Ann", true))
        // A blank shopper name falls back to "Someone".
        assertEquals("Added — Someone will see it now", TripText.toast(" ", false))
        assertEquals(StoreSuggest.Hit(4L, "Aldi", 120L), StoreSuggest.hit(J.obj("suggestion" to J.obj("id" to 4L, "name" to "Aldi", "meters" to 120L))))
        // newStore spreads the coordinate pair into lat and lng.
        assertEquals(J.obj("name" to "Aldi", "lat" to 1.5, "lng" to 2.5), StoreSuggest.newStore("Aldi", 1.5 to 2.5))
        // Only an open trip on the list counts; the shopper can tick, others are told who is shopping.
        val list = J.obj("id" to 7L, "kind" to "grocery")
        val trips = listOf(J.obj("id" to 1L, "list_ids" to mutableListOf<Any?>(7L), "shopper_id" to 2L, "ended_at" to "x"),
            J.obj("id" to 2L, "list_ids" to mutableListOf<Any?>(7L), "shopper_id" to 3L, "store" to J.obj("name" to "Aldi")))
        // Trip 1 carries ended_at, so only trip 2 counts as open.
        assertEquals(listOf(2L), ShopRules.openTrips(list, trips).map { long_(it["id"]) })
        // User 3 is trip 2's shopper, so nothing is locked for them.
        assertNull(ShopRules.lock(list, trips, 3L) { null })
        // For user 2, the name callback gives the shopper's name, and the store's name is added to
        // the message.
        assertEquals("Bo is shopping at Aldi. Only the shopper can tick items off.", ShopRules.lock(list, trips, 2L) { if (idEq(it, 3L)) "Bo" else null })
        // With only the ended trip left, the result is NO_TRIP.
        assertEquals(ShopRules.NO_TRIP, ShopRules.lock(list, trips.take(1), 2L) { null })
    }
}
