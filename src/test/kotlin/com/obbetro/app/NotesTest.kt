/*
 * Drives the saved notes-and-links screen and the templates screen through Compose test actions
 * under Robolectric, then checks each step against the server's JSON read back with Stand.call, so
 * the checks don't depend on what happens to be composed. Each UI test opens MainActivity on a
 * route carried in the URL fragment of a VIEW intent, acts through test tags, and repeats a
 * condition with until before going on, since saves and reloads land asynchronously. JUnit builds
 * a new instance per test, so each test method gets its own new user and token from the field
 * initialisers. The last three tests call NotesRules, TplRules and SmartNotes directly with fixed
 * strings.
 */
package com.obbetro.app

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.DatePick
import com.obbetro.app.ui.NotesRules
import com.obbetro.app.ui.Screen
import com.obbetro.app.ui.SmartNotes
import com.obbetro.app.ui.TplRules
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Saved notes and links, and templates. */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    /**
     * An empty rule launches nothing itself: content appears only once a test launches
     * MainActivity through Stand.launch.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so the application context is fetched at each use rather than when the instance is
     * built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    private val auth = Stand.newUser()
    /**
     * Asserted non-null here, so a user made without a token fails the test at construction,
     * before any step runs.
     */
    private val tok = s(auth["token"])!!

    private fun open(route: String): ActivityScenario<MainActivity> =
        Stand.launch(auth, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/$route"), app, MainActivity::class.java))
    /**
     * Reads the user's notes from the API, as a list of objects under "saved".
     */
    private fun saved() = jobjs(Stand.call("GET", "/api/saved", token = tok)["saved"])
    /**
     * Drops entries whose "builtin" is exactly true, so the shipped starters never count as the
     * user's own; a missing flag counts as the user's.
     */
    private fun mine() = jobjs(Stand.call("GET", "/api/templates", token = tok)["templates"]).filter { it["builtin"] != true }
    private fun until(cond: () -> Boolean) = rule.until(cond)
    /**
     * Substring matching lets a phrase match inside a longer text node, e.g. the note body on its
     * card.
     */
    private fun see(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The click only comes once the tag is composed, since clicking a node that doesn't exist
     * fails at once.
     */
    private fun tap(tag: String) { until { rule.count(tag) > 0 }; rule.onNodeWithTag(tag).performClick() }
    /** Takes the action of the snackbar that says [part], as a tap on it would; the ones queued before it are swiped
     *  away (their own clock doesn't run in tests). */
    private fun snack(sc: ActivityScenario<MainActivity>, part: String) {
        rule.says(sc, part)
        // With no snackbar showing, the safe call makes this a no-op, and the later server checks
        // are what fail.
        sc.onActivity { it.snack.currentSnackbarData?.performAction() }
    }
    /**
     * Robolectric's nextStartedActivity takes the intent off its queue, so each call sees the next
     * activity started and returns null if there is none.
     */
    private fun opened(sc: ActivityScenario<MainActivity>): String? { var u: String? = null; sc.onActivity { u = shadowOf(it).nextStartedActivity?.dataString }; return u }

    @Test fun notesAddEditOpenMailCopyPinSwipeWithUndoAndDelete() {
        open("saved").use { sc ->
            see("No notes or links yet.")
            tap("saved-add")
            rule.setText("saved-title", "Recipes")
            rule.setText("saved-link-0", "https://food.example/pie")
            rule.setText("saved-email", "cook@example.com")
            rule.setText("saved-note", "Bake at 200")
            tap("saved-save")
            // singleOrNull is null for zero or several notes, so this holds only once exactly one
            // note exists with exactly the typed link.
            until { saved().singleOrNull()?.get("links") == listOf("https://food.example/pie") }
            // Kept for the pin check and for the card's swipe tag, which embeds the id.
            val id = long_(saved()[0]["id"])!!
            see("Bake at 200")
            rule.onNodeWithText("↗ Open Link").performClick()
            assertEquals("https://food.example/pie", opened(sc))
            tap("saved-mail")
            // Only the address and subject, which comes from the title, are checked; the body that
            // follows is left out of the match.
            assertTrue(opened(sc)!!.startsWith("mailto:cook@example.com?subject=Recipes"))
            tap("saved-copymail")
            assertEquals("cook@example.com", app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString())

            tap("saved-edit")
            rule.setText("saved-title", "Pie Recipes")
            tap("saved-save")
            // Waits for the editor to close as well as for the new title, so later taps don't land
            // on a sheet that is still open.
            until { saved()[0]["title"] == "Pie Recipes" && rule.count("saved-editor") == 0 }
            see("Pie Recipes")

            tap("saved-pin")
            // A pin refers to the note through kind "saved" and ref_id, the note's id.
            until { jobjs(Stand.call("GET", "/api/pins", token = tok)["pins"]).any { it["kind"] == "saved" && long_(it["ref_id"]) == id } }

            // The drag runs from 90% of the card's width to its left edge, far enough to count as
            // a swipe-to-delete.
            rule.onNodeWithTag("swipe-saved-$id").performTouchInput { swipeLeft(startX = width * 0.9f, endX = 0f) }
            // The note is gone from the server before any undo, so the undo has to save it again.
            until { saved().isEmpty() }
            snack(sc, "Deleted Pie Recipes")
            // The email was never edited, so it tells the restored note from a stray one.
            until { saved().singleOrNull()?.get("email") == "cook@example.com" }

            // The undo saves the note again, under a new id: the card must be that one, not the one swiped away.
            val again = long_(saved()[0]["id"])!!
            until { rule.count("swipe-saved-$again") > 0 && rule.count("swipe-saved-$id") == 0 }
            tap("saved-delete")
            tap("saved-confirm-delete")
            until { saved().isEmpty() }
        }
    }

    @Test fun templatesSaveFromAListEditUseDeleteAndStartADatedOne() {
        val lid = long_(o(Stand.call("POST", "/api/lists", J.obj("name" to "Camping", "kind" to "todo"), tok)["list"])?.get("id"))!!
        for (t in listOf("Tent", "Stove")) Stand.call("POST", "/api/lists/$lid/items", J.obj("text" to t), tok)
        open("list/$lid").use { sc ->
            see("Tent")
            tap("listmenu"); tap("lm-template")
            // The template takes the list's name; mine() hides the starters, so exactly one user
            // template is expected.
            until { mine().singleOrNull()?.get("name") == "Camping" }

            // Navigates by pushing the screen on the activity directly rather than through a menu.
            sc.onActivity { it.go(Screen.Templates) }
            see("Starters")
            // onNodeWithTag needs exactly one match, which holds only while the user has a single
            // template.
            tap("tpl-edit")
            rule.setText("tpl-ename", "Camp Trip")
            // One item per line: the third line adds an item to the two copied from the list.
            rule.setText("tpl-lines", "Tent\nStove\nMatches")
            tap("tpl-save")
            until { mine()[0]["name"] == "Camp Trip" }
            // The edited items sit under data.items in the template, in the order of the lines.
            assertEquals(listOf("Tent", "Stove", "Matches"), jobjs(o(mine()[0]["data"])?.get("items")).map { it["text"] })

            see("Camp Trip")
            // Tapping the template's name opens the sheet that makes a new list from it.
            rule.onNodeWithText("Camp Trip").performClick()
            rule.setText("tpl-name", "June Camp")
            tap("tpl-create")
            val made = { jobjs(Stand.call("GET", "/api/lists", token = tok)["lists"]).firstOrNull { it["name"] == "June Camp" } }
            until { made() != null }
            see("Matches")
            // The new list must be the screen on top of the back stack, compared with a ListS
            // built from the new list's id.
            sc.onActivity { assertEquals(Screen.ListS(long_(made()!!["id"])!!), it.stack.last()) }

            sc.onActivity { it.go(Screen.Templates) }
            tap("tpl-delete")
            tap("tpl-confirm-delete")
            // Deletion is confirmed in a second step, so the template goes only after the confirm
            // tap.
            until { mine().isEmpty() }

            // A dated starter: its sections take their days from the start day picked.
            see("Moving House")
            // A starter shipped by the server, not one of the user's, so it is still there after
            // mine() is empty.
            rule.onNodeWithText("Moving House").performClick()
            tap("tpl-start")
            // Answers the pending date request in place of a picker: req is cleared first so no
            // picker is left open, then onPick gets the start day.
            sc.onActivity { DatePick.req.value!!.let { r -> DatePick.req.value = null; r.onPick("2027-03-01") } }
            tap("tpl-create")
            val moving = { jobjs(Stand.call("GET", "/api/lists", token = tok)["lists"]).firstOrNull { it["name"] == "Moving House" } }
            until { moving() != null }
            val secs = jobjs(Stand.call("GET", "/api/lists/${moving()!!["id"]}", token = tok)["sections"])
            // The first section takes the start day and the second falls 7 days on: 2027-03-01
            // plus 7 gives 2027-03-08.
            assertEquals(listOf("Week Before" to "2027-03-01", "Moving Day" to "2027-03-08"), secs.map { it["name"] to it["date"] })
        }
    }

    /**
     * Trims the title and email, drops blank links, and takes the first remaining link as "url".
     */
    @Test fun notesRulesWriteTheBodyTheMailLinkAndCheckTheAddress() {
        val b = NotesRules.body(" Pie ", NotesRules.linksOut(listOf(" a.example ", " ", "b.example")), " x@y.co ", "l1\nl2")
        assertEquals(listOf("Pie", "a.example", listOf("a.example", "b.example"), "x@y.co"), listOf(b["title"], b["url"], b["links"], b["email"]))
        // With the note included, the body is the note lines and then the links, joined with CRLF
        // written as %0D%0A; without it, only the links.
        assertEquals("mailto:x@y.co?subject=Pie&body=l1%0D%0Al2%0D%0Aa.example%0D%0Ab.example", NotesRules.mailto(b, true))
        assertEquals("mailto:x@y.co?subject=Pie&body=a.example%0D%0Ab.example", NotesRules.mailto(b, false))
        // Links holding only blanks fall back to the single "url" field.
        assertEquals(listOf("u.example"), NotesRules.linksOf(J.obj("links" to listOf(" "), "url" to "u.example")))
        assertTrue(NotesRules.validEmail("name@example.com"))
        // Rejects doubled, leading or trailing dots in the local part, a domain with no dot, and a
        // one-letter ending; the address is the failure message.
        for (bad in listOf("a..b@c.co", ".a@b.co", "a.@b.co", "a@b", "a@b.c")) assertFalse(bad, NotesRules.validEmail(bad))
    }

    /**
     * kind joins its parts with " · "; blurb writes "Item" for a count of 1 and "Sections" for 2,
     * then "Dated".
     */
    @Test fun templateRulesNameTheKindSumUpAndKeepUnchangedLines() {
        assertEquals("Grocery · Starter · Plan Together", TplRules.kind(J.obj("kind" to "grocery", "builtin" to true, "plan" to true)))
        assertEquals("1 Item · 2 Sections · Dated", TplRules.blurb(J.obj("items" to 1L, "sections" to 2L, "dated" to true)))
        val tent = J.obj("text" to "Tent", "qty" to 2L)
        val t = J.obj("data" to J.obj("plan" to true, "sections" to listOf("A"), "items" to mutableListOf<Any?>(tent, J.obj("text" to "Old"))))
        // Lines are trimmed and blanks dropped; a line matching an old item's text keeps that very
        // object (so its qty), each old item is reused at most once, so the second "Tent" is a new
        // item with no qty, and "Old" is dropped.
        val d = TplRules.editData(t, " Tent \n\nNew\nTent")!!
        val items = a(d["items"])!!
        assertSame(tent, items[0])
        assertEquals(listOf("Tent", "New", "Tent"), items.map { o(it)!!["text"] })
        assertNull(o(items[2])!!["qty"])
        assertEquals(listOf(true, listOf("A")), listOf(d["plan"], d["sections"]))
        // A text with no non-blank line gives null rather than an empty template.
        assertNull(TplRules.editData(t, " \n "))
    }

    /**
     * carry continues a checked box as unchecked and turns "9." into "10."; on a bare bullet it
     * asks for the line to be cleared.
     */
    @Test fun smartNotesContinueListsWorkSumsAndTotals() {
        assertEquals("\n- [ ] ", SmartNotes.carry("- [x] milk")!!.insert)
        assertEquals("\n10. ", SmartNotes.carry("9. eggs")!!.insert)
        assertTrue(SmartNotes.carry("- ")!!.clear)
        assertEquals(" $1,500", SmartNotes.mathResult("Rent: $1,200 + $300 ="))
        // The percent applies to the left operand: 120 plus 15% of 120 is 138.
        assertEquals("138", SmartNotes.mathResult("120 + 15%="))
        val bar = SmartNotes.bar("$5 lunch\n$7.50 taxi")!!
        // $5 plus $7.50 over two lines gives $12.50; the spaces around the line count are
        // non-breaking.
        assertEquals("Total $12.50 ·\u00A02\u00A0lines" to "Insert Total", bar.text to bar.button)
        assertEquals("Total should be $12.50", SmartNotes.bar("$5\n$7.50\n---\n$13")!!.warn)
        // Fix Total mends the total that is wrong, not a later right one.
        val twoTotals = "$5\n$7.50\n---\n$13\n$1\n$2\n---\n$3"
        assertEquals("Fix Total", SmartNotes.bar(twoTotals)!!.button)
        // "$13" starts at offset 13 of the text ("$5\n" 3, "$7.50\n" 6, "---\n" 4) and ends before
        // 16, so only the wrong first total is replaced.
        assertEquals(SmartNotes.Edit(13, 16, "$12.50"), SmartNotes.insertTotal(twoTotals))
    }
}
