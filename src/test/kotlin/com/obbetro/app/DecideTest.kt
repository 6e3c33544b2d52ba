/*
 * Drives the shifts and decisions screens of MainActivity against the Stand server, and also tests
 * the ShiftMath and DecCore rules directly. The UI tests seed lists, shift types, shifts and
 * questions over HTTP, as this test's user or as a second one. They then open the list by deep
 * link, tap tagged nodes and poll the API until the server shows each change. Ids inside tags,
 * such as sh-shift-$id or dec-q-$qid, tie screen nodes to server rows, and ids are compared with
 * idEq. The rule tests use fixed dates and plain J.obj maps.
 */
package com.obbetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obbetro.app.ui.DecCore
import com.obbetro.app.ui.ShiftMath
import com.obbetro.app.ui.jobjs
import com.obbetro.shared.J
import com.obbetro.shared.a
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Shifts (add by type, edit, delete with undo, rotations, swaps) and decisions (ask, options, votes,
 *  comments, decide and reopen), and the rules beneath them. */
@RunWith(RobolectricTestRunner::class)
class DecideTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<AtApp>()
    private val auth = Stand.newUser()
    private val tok = s(auth["token"])!!
    /**
     * This user's id, used to check who holds shifts and who voted, commented or agreed.
     */
    private val me = long_(o(auth["user"])?.get("id"))!!

    /**
     * Creates a list of the given kind (shifts or decision here) and returns its id.
     */
    private fun list(kind: String, name: String): Long =
        long_(o(Stand.call("POST", "/api/lists", J.obj("name" to name, "kind" to kind), tok)["list"])?.get("id"))!!
    /**
     * Adds a shift type whose code is what rotation patterns refer to, with start and end as HH:mm
     * text.
     */
    private fun type(lid: Long, name: String, code: String, start: String, end: String): Long =
        long_(o(Stand.call("POST", "/api/lists/$lid/shift-types", J.obj("name" to name, "code" to code, "start" to start, "end" to end), tok)["type"])?.get("id"))!!
    /**
     * One board read returns shifts, rotations, swaps and the server's today.
     */
    private fun board(lid: Long) = Stand.call("GET", "/api/lists/$lid/shifts", token = tok)
    private fun shifts(lid: Long) = jobjs(board(lid)["shifts"])
    private fun qs(lid: Long) = jobjs(Stand.call("GET", "/api/lists/$lid/decisions", token = tok)["questions"])
    /**
     * Throws if no question has that id, because first finds no match.
     */
    private fun q(lid: Long, id: Long) = qs(lid).first { idEq(it["id"], id) }

    /**
     * Launches signed in on the list's deep link and waits for a node tagged tag, which differs
     * from screen to screen.
     */
    private fun open(lid: Long, tag: String): ActivityScenario<MainActivity> =
        Stand.launch(auth, Intent(Intent.ACTION_VIEW, Uri.parse("https://tasks.example/#/list/$lid"), app, MainActivity::class.java))
            .also { until { rule.count(tag) > 0 } }
    private fun until(cond: () -> Boolean) = rule.until(cond)
    private fun tap(tag: String) {
        until { rule.count(tag) > 0 }
        // Scrolls the node into view when it sits in a scrollable container; runCatching ignores
        // the failure when it does not, so the click still runs.
        runCatching { rule.onNodeWithTag(tag).performScrollTo() }
        rule.onNodeWithTag(tag).performClick()
    }
    /** Waits for a question's row to come into the list after a reload, and scrolls to it. */
    private fun row(tag: String) = until { runCatching { rule.onNodeWithTag("dec-page").performScrollToNode(hasTestTag(tag)) }.isSuccess }
    /**
     * After rule.says with msg, runs the action of the snackbar currently shown on the activity;
     * the safe call does nothing if none is up.
     */
    private fun undo(sc: ActivityScenario<MainActivity>, msg: String) {
        rule.says(sc, msg)
        sc.onActivity { it.snack.currentSnackbarData?.performAction() }
    }

    @Test fun addsAShiftByTypeEditsItAndDeletesItWithUndo() {
        val lid = list("shifts", "Work")
        val day = type(lid, "Day", "D", "07:00", "15:00")
        // Uses the device date, because day cells are tagged by ISO date as LocalDate prints it.
        val today = LocalDate.now().toString()
        open(lid, "sh-month").use { sc ->
            tap("sh-day-$today"); tap("sh-add-$day")
            until { shifts(lid).any { it["date"] == today && idEq(it["type_id"], day) && idEq(it["user_id"], me) && it["start"] == "07:00" } }
            val id = long_(shifts(lid).single()["id"])
            tap("sh-day-$today"); tap("sh-shift-$id")
            // Editing the end and the note, then saving, updates the same shift id.
            rule.setText("sh-end", "16:30"); rule.setText("sh-note", "Cover for Sam"); tap("sh-save")
            until { shifts(lid).any { idEq(it["id"], id) && it["end"] == "16:30" && it["note"] == "Cover for Sam" } }
            // Deleting needs a confirm step. Undo from the snackbar then brings the shift back
            // with its old id.
            tap("sh-day-$today"); tap("sh-shift-$id"); tap("sh-delete"); tap("sh-confirm")
            until { shifts(lid).isEmpty() }
            undo(sc, "Shift deleted")
            until { shifts(lid).any { idEq(it["id"], id) } }
        }
    }

    @Test fun aRotationLaysItsPatternAndIsDeletedAndASwapIsAskedAndAccepted() {
        val lid = list("shifts", "Ward")
        val d = type(lid, "Day", "D", "07:00", "15:00")
        val n = type(lid, "Night", "N", "23:00", "07:00")
        val bob = Stand.newUser(name = "Bob Ray")
        // Bob is invited by email so that he can hold shifts on this list and take part in swaps.
        Stand.call("POST", "/api/lists/$lid/invite", J.obj("email" to o(bob["user"])?.get("email")), tok)
        val bobId = long_(o(bob["user"])?.get("id"))!!
        val today = s(board(lid)["today"])!!
        val mine = long_(o(Stand.call("POST", "/api/lists/$lid/shifts", J.obj("date" to today, "type_id" to d), tok)["shift"])?.get("id"))!!
        val his = long_(o(Stand.call("POST", "/api/lists/$lid/shifts", J.obj("date" to today, "type_id" to n), s(bob["token"]))["shift"])?.get("id"))!!
        // Bob asks me to take his night shift, and the accept button is tagged with this swap id.
        val asked = long_(o(Stand.call("POST", "/api/shifts/$his/swap", J.obj("to_id" to me), s(bob["token"]))["swap"])?.get("id"))!!
        open(lid, "sh-month").use {
            // A rotation of Day, Night, nothing for me, from today.
            tap("sh-rots"); tap("sh-rotadd"); rule.setText("sh-pattern", "D N -"); tap("sh-rotsave")
            until { jobjs(board(lid)["rotations"]).size == 1 }
            val laid = shifts(lid).filter { it["rotation_id"] != null }
            // The pattern repeats every three days with two shifts and one gap, so 56 laid shifts
            // make 28 cycles. The first three dates are today, +1 and +3, skipping the gap day.
            assertEquals(56, laid.size)
            assertEquals(listOf(d, n, d), laid.sortedBy { it["date"].toString() }.take(3).map { long_(it["type_id"]) })
            assertEquals(listOf(today, ShiftMath.addDays(today, 1), ShiftMath.addDays(today, 3)), laid.sortedBy { it["date"].toString() }.take(3).map { it["date"] })
            val rot = long_(jobjs(board(lid)["rotations"]).single()["id"])
            // Deleting the rotation also removes every shift it laid, checked by no shift keeping
            // a rotation_id.
            tap("sh-rots"); tap("sh-rotdel-$rot"); tap("sh-rotdelgo")
            until { jobjs(board(lid)["rotations"]).isEmpty() && shifts(lid).none { it["rotation_id"] != null } }
            // I ask Bob to take my shift, and take his that he asked me to.
            tap("sh-day-$today"); tap("sh-shift-$mine"); tap("sh-swap"); tap("sh-swapto-$bobId"); tap("sh-swapgo")
            until { jobjs(board(lid)["swaps"]).any { idEq(it["shift_id"], mine) && idEq(it["to_id"], bobId) && it["state"] == "open" } }
            // Accepting Bob's request moves his shift over to me.
            tap("sh-swapaccept-$asked")
            until { shifts(lid).any { idEq(it["id"], his) && idEq(it["user_id"], me) } }
        }
    }

    @Test fun asksAQuestionAddsOptionsVotesAndComments() {
        val lid = list("decision", "Family")
        open(lid, "dec-addq").use {
            rule.setText("dec-addq", "Where to eat"); tap("dec-add")
            until { qs(lid).size == 1 }
            val qid = long_(qs(lid).single()["id"])!!
            // The stored text may differ in case from what was typed, so it is compared ignoring
            // case.
            assertTrue(q(lid, qid)["text"].toString().equals("where to eat", ignoreCase = true))
            row("dec-q-$qid")
            tap("dec-q-$qid")
            until { rule.count("dec-qpage") > 0 }
            rule.setText("dec-addopt", "Pizza"); tap("dec-addoptbtn")
            // A live reload can show the option before the add's own step clears the field, and that clearing would
            // take the next option's text with it: the next waits for both.
            until { rule.count("dec-opt-1") > 0 && rule.onAllNodes(hasTestTag("dec-addopt") and hasText("Pizza")).fetchSemanticsNodes().isEmpty() }
            rule.setText("dec-addopt", "Sushi"); tap("dec-addoptbtn")
            until { jobjs(q(lid, qid)["options"]).size == 2 }
            // Options keep their text in t and their voters' ids in v. Sushi is matched ignoring
            // case, for the same reason as the question.
            val sushi = long_(jobjs(q(lid, qid)["options"]).first { s(it["t"]).equals("sushi", true) }["id"])
            tap("dec-vote-$sushi")
            until { jobjs(q(lid, qid)["options"]).any { idEq(it["id"], sushi) && a(it["v"])!!.any { v -> idEq(v, me) } } }
            rule.setText("dec-cmt", "We had pizza yesterday"); tap("dec-send")
            // Comments carry their text in t and the author's id in u.
            until { jobjs(q(lid, qid)["comments"]).any { it["t"] == "We had pizza yesterday" && idEq(it["u"], me) } }
        }
    }

    @Test fun decidesFromAnOptionThenReopens() {
        val lid = list("decision", "House")
        // The question and its two options are seeded over the API. Adding an option returns the
        // whole question, whose last option is the new one.
        val qid = long_(o(Stand.call("POST", "/api/lists/$lid/decisions", J.obj("text" to "Paint colour"), tok)["question"])?.get("id"))!!
        Stand.call("POST", "/api/decisions/$qid/options", J.obj("text" to "Blue"), tok)
        val green = long_(jobjs(o(Stand.call("POST", "/api/decisions/$qid/options", J.obj("text" to "Green"), tok)["question"])?.get("options")).last()["id"])
        open(lid, "dec-page").use {
            row("dec-q-$qid")
            tap("dec-q-$qid"); tap("dec-decide"); tap("dec-pick-$green"); tap("dec-save")
            // Deciding sets the state to decided, stores the picked option's text as decision.a
            // and counts the decider in decision.agreed.
            until { q(lid, qid).let { it["state"] == "decided" && o(it["decision"])?.get("a") == "Green" && a(o(it["decision"])?.get("agreed"))!!.any { v -> idEq(v, me) } } }
            tap("dec-qmenu"); tap("dec-reopen")
            // Reopening sets the state back to open and clears the decision.
            until { q(lid, qid).let { it["state"] == "open" && it["decision"] == null } }
        }
    }

    @Test fun shiftRulesCountNightsOvertimeAndPatterns() {
        // A night runs past midnight: it counts on both days, the second as a continuation first.
        val night = J.obj("id" to 1L, "date" to "2026-03-02", "start" to "22:00", "end" to "06:00", "break_min" to 30L)
        // 22:00 to 06:00 is 480 minutes; less the 30-minute break, that gives 450.
        assertEquals(450L, ShiftMath.minutes(night))
        val early = J.obj("id" to 2L, "date" to "2026-03-03", "start" to "08:00", "end" to "12:00")
        val days = ShiftMath.byDay(listOf(early, night), "2026-03-02", "2026-03-03")
        // On 2026-03-03 the night's continuation comes before the 08:00 shift, even though the
        // input lists the early shift first.
        assertEquals(listOf(true, false), days["2026-03-03"]!!.map { it.cont })
        // Overtime is the minutes past the week's regular ones; a shift before the window still counts toward them.
        val week = listOf("2026-03-02", "2026-03-03", "2026-03-04").mapIndexed { i, d -> J.obj("id" to i.toLong(), "date" to d, "start" to "09:00", "end" to "17:00") }
        // Three 09:00–17:00 shifts are 3 × 480 = 1440 minutes. 540 of them are overtime, which
        // leaves 900 regular.
        val all = ShiftMath.payTotals(week, emptyMap(), null, null, 900L, 150L, 2000L)
        assertEquals(listOf(1440L, 540L, 57000L), listOf(all.minutes, all.otMinutes, all.payCents))
        // From 2026-03-03 only two shifts fall in the window, 960 minutes. Overtime still stays at
        // 540, because the 2026-03-02 shift's 480 minutes already used up regular time.
        val part = ShiftMath.payTotals(week, emptyMap(), "2026-03-03", null, 900L, 150L, 2000L)
        assertEquals(listOf(960L, 540L, 41000L), listOf(part.minutes, part.otMinutes, part.payCents))
        // Pattern codes, gaps and unknown codes; who may act on a swap.
        val types = listOf(J.obj("id" to 5L, "code" to "D"), J.obj("id" to 6L, "code" to "N"), J.obj("id" to 7L, "code" to "E", "archived" to true))
        // Codes match in either case and commas act as separators, and a dash is a gap (0). The
        // archived E and the unknown X are left out of the ids and returned in upper case as
        // unknown codes.
        assertEquals(listOf(5L, 6L, 0L) to listOf("E", "X"), ShiftMath.parsePattern("d, n - e x", types))
        // The 4on4off preset gives four days of the first type (id 5), then four gaps.
        assertEquals(listOf(5L, 5L, 5L, 5L, 0L, 0L, 0L, 0L), ShiftMath.presetPattern("4on4off", types))
        // Only the asked user (to) may accept, and the owner may cancel an open swap; an accepted
        // swap can no longer be canceled by from.
        assertEquals(listOf(null, "accepted", "canceled", null), listOf(
            ShiftMath.swapNext("open", "accept", "from"), ShiftMath.swapNext("open", "accept", "to"),
            ShiftMath.swapNext("open", "cancel", "owner"), ShiftMath.swapNext("accepted", "cancel", "from")))
    }

    @Test fun decisionRulesLeadSortAndTellHistory() {
        fun opt(id: Long, t: String, n: Long) = J.obj("id" to id, "t" to t, "n" to n, "v" to mutableListOf<Any?>())
        val q = DecCore.q(J.obj("id" to 1L, "text" to "Trip", "options" to mutableListOf<Any?>(opt(1, "Beach", 3), opt(2, "Hills", 3), opt(3, "City", 1))))
        // Beach and Hills tie on 3 of 3 + 3 + 1 = 7 votes. The first option listed is named as
        // leading, and the tie is flagged.
        assertEquals("Leading: Beach with 3 of 7 votes (tied)", DecCore.leadLine(q))
        // With no votes at all, there is no lead line.
        assertNull(DecCore.leadLine(DecCore.q(J.obj("id" to 2L, "options" to mutableListOf<Any?>(opt(1, "A", 0))))))
        // Open ones: not later first, then by their decide-by day, undated last; decided ones apart.
        val rows = listOf(
            J.obj("id" to 10L, "later" to true, "by" to "2026-01-01"), J.obj("id" to 11L),
            J.obj("id" to 12L, "by" to "2026-05-01"), J.obj("id" to 13L, "by" to "2026-02-01"),
            J.obj("id" to 14L, "state" to "decided", "decision" to J.obj("a" to "x", "w" to "2026-01-01T00:00:00Z")),
        ).map { DecCore.q(it) }
        // 13 (Feb 1) comes before 12 (May 1), then the undated 11. 10 comes last because it is
        // marked later, despite its earliest date. The decided 14 is left out.
        assertEquals(listOf(13L, 12L, 11L, 10L), DecCore.sortOpen(rows).map { it.id })
        // talkOrder gives the same order as sortOpen for these rows.
        assertEquals(listOf(13L, 12L, 11L, 10L), DecCore.talkOrder(rows))
        val who: (Long?) -> String = { if (it == 7L) "You" else "Bob" }
        // The history detail keeps its fields apart with a NUL character, here the option name and
        // then the number of votes cleared.
        assertEquals("You removed \u201CPizza\u201D (2 votes cleared)", DecCore.histLine(DecCore.Hist("option_removed", 7L, "Pizza\u00002", ""), who))
        // For a rename the new name is stored first and the old one second, yet the line reads
        // from old to new.
        assertEquals("Bob renamed \u201COld\u201D to \u201CNew\u201D", DecCore.histLine(DecCore.Hist("option_renamed", 8L, "New\u0000Old", ""), who))
        // histShown lists the newer entry first, so the option added after the question comes
        // before it.
        assertEquals(listOf("b", "a"), DecCore.histShown(DecCore.q(J.obj("id" to 3L, "history" to mutableListOf<Any?>(
            J.obj("k" to "asked", "t" to "a"), J.obj("k" to "option", "t" to "b")))), false).map { it.t })
    }
}
