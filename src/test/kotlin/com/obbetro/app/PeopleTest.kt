/*
 * Drives the people, kids, stars, countdowns and notification screens from the home menu under
 * Robolectric, setting up other users, invitations and kid logins through Stand.call and checking
 * the server's JSON after each UI step. menu opens a screen and records the tag of that screen's
 * lazy list, which exists then scrolls to bring rows not yet composed into being; tag builds on
 * exists to scroll a node into view and click it. undo freezes the Compose clock around the
 * snackbar so it can't time out before the tap. The last tests call CdRules, KidLevelRules and
 * InviteRules directly with fixed days and instants, so they don't depend on the real date.
 */
package com.obbetro.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import com.obbetro.app.ui.CdRules
import com.obbetro.app.ui.Design
import com.obbetro.app.ui.InviteRules
import com.obbetro.app.ui.KidLevelRules
import com.obbetro.app.ui.Screen
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.truthy
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp-xxhdpi")
class PeopleTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * toString turns a missing token into the text "null" rather than failing here; the server
     * calls then fail instead.
     */
    private fun tok(u: Map<String, Any?>) = u["token"].toString()
    /**
     * Asserted non-null, so a user object without an id fails at once.
     */
    private fun uid(u: Map<String, Any?>) = long_(o(u["user"])?.get("id"))!!
    private fun email(u: Map<String, Any?>) = o(u["user"])?.get("email").toString()
    /**
     * A missing array gives an empty list, but any element that isn't an object fails the test.
     */
    private fun objs(v: Any?) = a(v)?.map { o(it)!! } ?: emptyList()
    /**
     * Reads the array under [key] from a GET of [path], made as user [u].
     */
    private fun read(u: Map<String, Any?>, path: String, key: String) = objs(Stand.call("GET", path, token = tok(u))[key])
    private fun people(u: Map<String, Any?>, key: String) = read(u, "/api/people", key)

    /** The lazy list of the open screen, scrolled to find a tag not composed yet. */
    private var list: String? = null
    private fun wait(cond: () -> Boolean) = rule.until(cond)
    /**
     * On each poll, while [t] is absent and the recorded list is composed, the list is scrolled
     * toward a node with that tag; runCatching swallows the failure when no such row exists yet
     * (data still loading), and the wait retries.
     */
    private fun exists(t: String) = wait {
        list?.let { l -> if (rule.count(t) == 0 && rule.count(l) > 0) runCatching { rule.onNodeWithTag(l).performScrollToNode(hasTestTag(t)) } }
        rule.count(t) > 0
    }
    /**
     * The scroll is tried and its failure ignored, since nodes outside a scrolling parent can't be
     * scrolled to; the click then must succeed.
     */
    private fun tag(t: String) { exists(t); runCatching { rule.onNodeWithTag(t).performScrollTo() }; rule.onNodeWithTag(t).performClick() }
    /**
     * The list tag is switched only after the row is tapped, so finding the menu's own tags may
     * still scroll the previous screen's list.
     */
    private fun menu(row: String, screenList: String?) { tag("home-menu"); tag(row); list = screenList }
    /** Runs [block] with the clock stepped by hand (wait steps a frame a turn). */
    private fun still(block: () -> Unit) { rule.mainClock.autoAdvance = false; try { block() } finally { rule.mainClock.autoAdvance = true } }
    private fun undo() = still {
        // With the clock stopped, each poll steps the clock by a frame, which lets the snackbar
        // come in without reaching its timeout.
        wait { rule.onAllNodesWithText("Undo").fetchSemanticsNodes().isNotEmpty() }
        // Half a second is let pass so the snackbar has slid in before the tap lands.
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("Undo").performClick()
    }

    /**
     * Three users invite the same account; it accepts two, declines one, then sends, cancels,
     * hides, removes, leaves and renames its household.
     */
    @Test fun peopleAcceptDeclineInviteCancelHideRemoveLeaveAndRename() {
        val ann = Stand.newUser(); val bob = Stand.newUser(name = "Bob Ray"); val cat = Stand.newUser(name = "Cat Day")
        val dan = Stand.newUser(name = "Dan Fox")
        for (u in listOf(bob, cat, dan)) Stand.call("POST", "/api/people/invite", J.obj("email" to email(ann)), tok(u))
        // Maps each inviter's display name to the invite id; names are distinct here, since
        // associate keeps only the last entry for a repeated key.
        val inv = read(ann, "/api/people/incoming", "invites").associate { it["inviter"] to it["id"] }
        Stand.launch(ann).use {
            menu("menu-people", "people")
            tag("incoming-accept-${inv["Bob Ray"]}")
            tag("incoming-accept-${inv["Cat Day"]}")
            tag("incoming-decline-${inv["Dan Fox"]}")
            // Two accepts and one decline must leave no incoming invite and exactly two linked
            // people.
            wait { people(ann, "incoming").isEmpty() && people(ann, "people").count { truthy(it["linked"]) } == 2 }

            val to = Stand.email("eve")
            exists("invite-email"); rule.onNodeWithTag("invite-email").performTextInput(to)
            tag("invite-send")
            wait { people(ann, "invites").any { it["email"] == to } }
            // The only sent invite is the one just made, so the first is the one to cancel.
            tag("sent-cancel-${people(ann, "invites").first()["id"]}")
            wait { people(ann, "invites").isEmpty() }

            tag("person-hide-${uid(bob)}")
            // The hidden list must hold exactly bob's id, and nothing else, before the undo.
            wait { read(ann, "/api/people/hidden", "people").map { long_(it["id"]) } == listOf(uid(bob)) }
            undo()
            wait { read(ann, "/api/people/hidden", "people").isEmpty() }

            tag("person-remove-${uid(bob)}"); tag("people-confirm-ok")
            // After accepting cat's invite the account belongs to cat's household, whose id names
            // the leave button.
            val catHome = long_(o(Stand.call("GET", "/api/me", token = tok(cat))["household"])?.get("id"))
            tag("group-leave-$catHome"); tag("people-confirm-ok")
            // Removing bob and leaving cat's household must empty both the people and the
            // memberships lists.
            wait { people(ann, "people").isEmpty() && people(ann, "memberships").isEmpty() }

            // performTextInput adds to the existing text, so the field is cleared first.
            exists("hh-name"); rule.onNodeWithTag("hh-name").performTextClearance()
            rule.onNodeWithTag("hh-name").performTextInput("Lee Home")
            tag("hh-rename")
            wait { o(Stand.call("GET", "/api/people", token = tok(ann))["household"])?.get("name") == "Lee Home" }
        }
    }

    @Test fun aParentAddsAKidAndSetsLevelYearSignInSignOutAndAppLock() {
        val ann = Stand.newUser()
        // Reads the account's first kid from the API, or null while there is none.
        fun kid() = people(ann, "kids").firstOrNull()
        Stand.launch(ann).use {
            menu("menu-people", "people")
            tag("kid-add")
            rule.setText("addkid-name", "Mia")
            tag("color-green"); tag("addkid-ok")
            wait { kid()?.get("display_name") == "Mia" }
            // The chosen colour is stored on the server as that hex string.
            assertEquals("#2EE59D", kid()!!["color"])
            val id = long_(kid()!!["id"])!!
            // KidLoginDialog (username and password) opened over the kid's sheet never lets Robolectric idle, so
            // the username (one of its own: usernames are unique on the server) is set there; the sheet is to show it.
            Stand.call("PUT", "/api/users/$id/kid-login", J.obj("username" to "mia$id", "password" to "sunflower"), tok(ann))

            tag("kid-$id")
            // The level is saved with the tap alone, with no separate save button.
            tag("kid-level-teen")
            wait { kid()?.get("child_level") == "teen" }
            rule.setText("kid-year", "2014"); tag("kid-year-save")
            wait { long_(kid()?.get("birth_year")) == 2014L }

            exists("kid-login-state")
            // The sheet must show the login set earlier over the API.
            wait { rule.onAllNodesWithText("Signs in as mia$id").fetchSemanticsNodes().isNotEmpty() }

            tag("kid-code")
            exists("kid-code-text")
            // Reads the code off the node's Text semantics, which holds a list of strings, joined
            // into one.
            val code = rule.onNodeWithTag("kid-code-text").fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString("")
            // Sent with no token: the code alone signs the kid in and yields the kid's own token.
            val kidTok = Stand.call("POST", "/api/auth/kid", J.obj("code" to code))["token"].toString()
            assertEquals(id, long_(o(Stand.call("GET", "/api/me", token = kidTok)["user"])?.get("id")))
            tag("kid-code-done")
            tag("kid-signout")
            // Signing the kid out from the sheet revokes that token, so /api/me then returns no
            // user.
            wait { Stand.call("GET", "/api/me", token = kidTok)["user"] == null }

            exists("kid-lock-pass"); rule.setText("kid-lock-pass", "4321"); tag("kid-lock-on")
            // The sheet closes once the lock is on; the next tap on the kid reopens it.
            wait { truthy(Stand.call("GET", "/api/users/$id/app-lock", token = tok(ann))["on"]) && rule.count("kidsheet") == 0 }

            tag("kid-$id")
            rule.setText("kid-name", "Mia Lee"); tag("kid-save")
            wait { kid()?.get("display_name") == "Mia Lee" }
        }
    }

    // KidLoginDialog is a platform-width dialog with text fields: under Robolectric it never settles on a screen
    // 340dp wide or more (robolectric#8460), so this one runs 320dp wide.
    @Config(qualifiers = "w320dp-h1600dp-xxhdpi")
    @Test fun aRefusedKidSignInSaveShowsWhyAndKeepsTheDialogThenAGoodOneSaves() {
        // Sets up the kid over the API and opens the kid's sign-in dialog from its sheet.
        val ann = Stand.newUser()
        val kid = long_(o(Stand.call("POST", "/api/household/children", J.obj("display_name" to "Mia"), tok(ann))["user"])?.get("id"))!!
        // Finds the text field by the label text it shows and replaces its content with the
        // SetText action, not by typing.
        fun field(label: String, text: String) =
            rule.onNode(hasSetTextAction() and hasText(label)).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
        // Picks the Save that has a Remove beside it, so it can't match another Save on the
        // screen.
        fun save() = rule.onNode(hasText("Save") and hasAnySibling(hasText("Remove"))).performClick()
        Stand.launch(ann).use { sc ->
            menu("menu-people", "people")
            tag("kid-$kid"); tag("kid-login")
            wait { rule.onAllNodesWithText("Kid sign-in").fetchSemanticsNodes().isNotEmpty() }
            field("Username", "mia$kid")
            save()
            // A username with no password is refused with this message, and the dialog must stay
            // open for the second try.
            rule.says(sc, "Type a password")
            rule.onNodeWithText("Kid sign-in").assertExists()
            field("Password", "sunflower")
            save()
            rule.says(sc, "Kid sign-in updated")
            wait { rule.onAllNodesWithText("Signs in as mia$kid").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /**
     * The kid signs in with a parent-issued code, makes a list, adds two starred items and checks
     * both, which must give a balance of 2 stars.
     */
    @Test fun starsShowAKidsBalanceAndAParentAddsAndCashesInAReward() {
        val ann = Stand.newUser()
        val kid = long_(o(Stand.call("POST", "/api/household/children", J.obj("display_name" to "Mia"), tok(ann))["user"])?.get("id"))!!
        val code = Stand.call("POST", "/api/users/$kid/login-code", J.obj(), tok(ann))["code"]
        val kt = Stand.call("POST", "/api/auth/kid", J.obj("code" to code))["token"].toString()
        val lid = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to "Mine"), kt)["list"])?.get("id"))!!
        for (t in listOf("Feed the cat", "Make the bed")) {
            val item = long_(o(Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to t, "star" to true), kt)["item"])?.get("id"))
            Stand.call("PATCH", "/api/items/$item", J.obj("checked" to true), kt)
        }
        // Reads the first kid on the stars overview, the only one this account has.
        fun stars() = long_(read(ann, "/api/stars", "kids").first()["stars"])
        assertEquals(2L, stars())
        Stand.launch(ann).use {
            menu("menu-stars", "star-list")
            exists("kidstars-$kid")
            // The kid's card must show the balance of 2 somewhere among its descendants.
            rule.onNodeWithTag("kidstars-$kid").assert(hasAnyDescendant(hasText("2")))
            tag("star-addreward")
            // The reward costs exactly the balance, so cashing it in must bring the balance to 0.
            rule.setText("star-rtitle", "Movie Night"); rule.setText("star-rcost", "2")
            tag("star-rsave")
            wait { read(ann, "/api/stars", "rewards").any { it["title"] == "Movie Night" } }
            val rid = read(ann, "/api/stars", "rewards").first()["id"]
            tag("redeem-$kid-$rid"); tag("cashin-ok")
            wait { stars() == 0L }
            // The first entry of the kid's history must be the redemption.
            assertEquals("redeem", read(ann, "/api/stars/$kid/history", "history").first()["kind"])
            tag("star-hist-$kid")
            exists("kidstars-$kid")
            wait { rule.onAllNodesWithText("Cashed in: Movie Night", substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /**
     * Makes a countdown from the Christmas preset, deletes it, and brings it back with undo.
     */
    @Test fun aCountdownIsAddedFromAPresetThenDeletedWithUndo() {
        // cdGone is a shared value that lives on across tests in the same process, so it is reset
        // before the app is launched.
        Design.cdGone.value = false
        val ann = Stand.newUser()
        fun cds() = read(ann, "/api/countdowns", "countdowns")
        Stand.launch(ann).use {
            menu("menu-countdowns", "cd-list")
            tag("cd-new"); tag("cd-type"); tag("cd-kind-holiday"); tag("cd-pre-christmas"); tag("cd-save")
            wait { cds().size == 1 }
            val cd = cds().first()
            assertEquals("Christmas", cd["name"])
            // The date is worked out by CdRules.holidayNext from today's date in UTC.
            assertEquals(CdRules.holidayNext("christmas", LocalDate.now(ZoneOffset.UTC).toString()), cd["on_date"])
            assertTrue(truthy(cd["yearly"]))
            tag("cd-row-${cd["id"]}"); tag("cd-delete")
            wait { cds().isEmpty() }
            undo()
            // The undo must bring back the same id, since the row's tag is built from the old id.
            wait { cds().size == 1 && rule.count("cd-row-${cd["id"]}") == 1 }
        }
    }

    /**
     * One invitee accepts the account's invite and two other users invite the account, so the bell
     * has news and the invitations screen has two rows.
     */
    @Test fun theBellOpensItsNewsAndInvitationsAreAcceptedOrDeclined() {
        val ann = Stand.newUser(); val bob = Stand.newUser(name = "Bob Ray"); val cat = Stand.newUser(name = "Cat Day")
        val dan = Stand.newUser(name = "Dan Fox")
        Stand.call("POST", "/api/people/invite", J.obj("email" to email(dan)), tok(ann))
        val danInv = read(dan, "/api/people/incoming", "invites").first()["id"]
        Stand.call("POST", "/api/people/incoming/$danInv/accept", J.obj(), tok(dan))
        for (u in listOf(bob, cat)) Stand.call("POST", "/api/people/invite", J.obj("email" to email(ann)), tok(u))
        Stand.launch(ann).use { sc ->
            tag("home-menu")
            // The menu shows the bell with an unread count of 2.
            wait { rule.onAllNodesWithText("Notifications (2)").fetchSemanticsNodes().isNotEmpty() }
            tag("menu-bell")
            exists("bell-open")
            rule.onNodeWithText("Dan Fox accepted your invitation").assertExists()
            tag("bell-open")
            // Reads the top of the activity's back stack on each poll until it is the People
            // screen.
            wait { var top: Screen? = null; sc.onActivity { top = it.stack.last() }; top == Screen.People }
            sc.onActivity { it.back() }
            tag("invbell")
            wait { rule.count("invrow") == 2 }
            // The first of the two rows is accepted, and the checks below expect it to be bob's.
            rule.onAllNodesWithTag("inv-accept")[0].performClick()
            wait { people(ann, "people").any { long_(it["id"]) == uid(bob) } && rule.count("invrow") == 1 }
            tag("inv-decline")
            wait { read(ann, "/api/people/incoming", "invites").isEmpty() }
            // The declined and the accepted inviter each get a notification whose title names the
            // account.
            assertTrue(read(cat, "/api/notifications", "notifications").any { it["title"] == "Ann Lee declined your invitation" })
            assertTrue(read(bob, "/api/notifications", "notifications").any { it["title"] == "Ann Lee accepted your invitation" })
        }
    }

    /**
     * With today 2024-06-01, a one-off birthday on 2010-04-05 counts to 2025-04-05, since
     * 2024-04-05 has already passed; the birthdate stays in since_date.
     */
    @Test fun countdownSavesAreShapedToTheirKind() {
        val today = "2024-06-01"
        // A one-off birthday counts to its next anniversary; a yearly one keeps the birthdate.
        val once = CdRules.body("Mia", "2010-04-05", null, "🎂", false, "family", kind = "birthday", since = "2010-04-05", kinds = true, today = today)
        assertEquals("2025-04-05", once["on_date"]); assertEquals("2010-04-05", once["since_date"])
        assertEquals("2010-04-05", CdRules.body("Mia", "2010-04-05", null, "🎂", true, "family", kind = "birthday",
            since = "2010-04-05", kinds = true, today = today)["on_date"])
        // A holiday preset wins over the picked day; a "never" kind is never yearly; a list share.
        val xmas = CdRules.body("Xmas", "2024-12-01", null, "🎄", true, "list:7", kind = "holiday", preset = "christmas", kinds = true)
        // A share of "list:7" is split into share "list" and list_id 7.
        assertEquals("2024-12-25", xmas["on_date"]); assertEquals("list", xmas["share"]); assertEquals(7L, xmas["list_id"])
        assertFalse(truthy(CdRules.body("Trip", "2024-08-01", null, "✈️", true, "me", kind = "trip", kinds = true)["yearly"]))
        assertEquals("2024-11-28", CdRules.holidayDay("thanksgiving", 2024)); assertEquals("2024-03-31", CdRules.easter(2024))
        // Checks before a save.
        assertEquals("Pick a time", CdRules.error("Dentist", "2024-07-01", null, "appointment"))
        // Both checks come before saving: an appointment needs a time, and a birthday's birthdate
        // can't be after today.
        assertEquals("The birthdate can't be in the future", CdRules.error("Mia", "2030-01-01", null, "birthday", "2030-01-01", today))
        assertNull(CdRules.error("Party", "2024-07-01", "18:30"))
    }

    @Test fun countdownsOnTheirDaySortFirstAndTheNearestTimedOneShowsItsTimeLeft() {
        // 16:00:20 UTC: Dentist at 09:00 has passed, and Party at 18:00 is 7,180 s away.
        val now = java.time.Instant.parse("2024-06-01T16:00:20Z").toEpochMilli()
        fun ev(name: String, kind: String, on: String, at: String? = null, yearly: Boolean = false) =
            J.obj("name" to name, "kind" to kind, "on_date" to on, "at_time" to at, "yearly" to yearly, "tz" to "UTC", "created_at" to "2020-01-01 00:00:00")
        val list = listOf(ev("Trip", "trip", "2024-06-03"), ev("Party", "event", "2024-06-01", "18:00"),
            ev("Dentist", "event", "2024-06-01", "09:00"), ev("Summer", "holiday", "2020-06-01", yearly = true))
        // A yearly one on its day sorts with the day's others, not after next year's.
        val up = CdRules.sorted(list, now).first
        // The yearly Summer, first set in 2020, falls today and so leads; same-day ones follow in
        // time order, and Trip on 06-03 comes last.
        assertEquals(listOf("Summer", "Dentist", "Party", "Trip"), up.map { it.ev["name"] })
        // The one whose time has passed today is skipped: Party is 1 h 59 m 40 s away.
        assertEquals("Party" to 7_180_000L, CdRules.zeroIn(list, now)?.let { it.first["name"] to it.second })
        // The minutes are rounded up: 1 h 59 m 40 s reads as 2 h 0 m.
        assertEquals("in 2 h 0 m", up[2].let { CdRules.leftText(it.ev, it.n, null, now) })
        // A created stamp with a negative offset is read, not taken as now.
        assertEquals(java.time.Instant.parse("2024-05-01T17:00:00Z").toEpochMilli(), CdRules.createdMs("2024-05-01T12:00:00-05:00", now))
    }

    @Test fun kidYearAndInviteAddressRules() {
        // A blank year is accepted as no year; a year after the current one (2025 against 2024)
        // and 1990 are both refused.
        assertEquals(Result.success(null), KidLevelRules.year("  ", 2024))
        assertEquals(2014, KidLevelRules.year(" 2014 ", 2024).getOrNull())
        assertTrue(KidLevelRules.year("1990", 2024).isFailure)
        assertTrue(KidLevelRules.year("2025", 2024).isFailure)
        // Surrounding spaces and upper-case letters still pass; a domain with no dot does not.
        assertTrue(InviteRules.valid(" Bob@Example.COM "))
        assertFalse(InviteRules.valid("bob@example"))
        // An empty address reports no problem.
        assertNull(InviteRules.problem(""))
    }
}
