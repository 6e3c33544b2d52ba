/*
 * Plain JUnit tests, with no Android runner, of the pure rules behind the list screen: tick
 * messages and which repeat rows show, moving a row to the next day, grouping and numbering rows,
 * drag tokens and the order body they produce, bulk-action plans, typed-add routing, swipe
 * settling, link cleanup and date bumps. Rows and sections are built as plain maps by row and sec,
 * so each expected value can be traced by hand from the inputs.
 */
package com.obbetro.app

import com.obbetro.app.ui.BulkRules
import com.obbetro.app.ui.MainListRules
import com.obbetro.app.ui.ItemRules
import com.obbetro.app.ui.ListRules
import com.obbetro.app.ui.TypedAdd
import com.obbetro.app.ui.Reorder
import com.obbetro.app.ui.SwipeRules
import com.obbetro.app.ui.Tok
import com.obbetro.app.ui.listLayout
import com.obbetro.shared.J
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the list screen rests on. */
class ListRulesTest {
    /**
     * A row whose text is "t" plus its id; sec is null for a row outside any section, and f adds
     * fields such as checked, counter or chore_id.
     */
    private fun row(id: Long, sec: Long? = null, vararg f: Pair<String, Any?>) =
        J.obj("id" to id, "text" to "t$id", "section_id" to sec).apply { putAll(f) }
    private fun sec(id: Long, name: String, date: String? = null) = J.obj("id" to id, "name" to name, "date" to date)

    @Test fun tickToastNamesTheSectionOrTheListAndVisibleHidesStaleRepeats() {
        val secs = listOf(sec(1, "Am"), sec(2, "Pm"))
        val items = listOf(row(10, 1), row(11, 2), row(12, 2, "checked" to true), row(13, null, "counter" to true))
        // Am holds only row 10, so ticking it finishes the section and the message names Am for
        // 4000 ms.
        assertEquals("Am done!" to 4000L, MainListRules.tickToast(items[0], items, secs, "2024-05-01", false, false))
        // When the rows passed hold only row 10, the message names the row instead, as "Done:
        // t10".
        assertEquals("Done: t10" to 4000L, MainListRules.tickToast(items[0], items.take(1), secs, "2024-05-01", false, false))
        // Pm still has open row 14, so no section is named; with the first flag true the text
        // gains "and unpinned" and shows for 6000 ms.
        assertEquals("Done and unpinned: t11" to 6000L, MainListRules.tickToast(items[1], items + row(14, 2), secs, "2024-05-01", true, false))
        // A routine list never says a section is done.
        assertEquals("Done: t10", MainListRules.tickToast(items[0], items, secs, "2024-05-01", false, false, routine = true).first)
        // Chore 5 has rows due yesterday and today; only today's row 2 shows. Row 3 of chore 6 is
        // expired and hidden, and row 4, with no chore, stays.
        val reps = listOf(row(1, null, "chore_id" to 5L, "due_date" to "2024-04-30"), row(2, null, "chore_id" to 5L, "due_date" to "2024-05-01"),
            row(3, null, "chore_id" to 6L, "chore_status" to "expired", "due_date" to "2024-05-01"), row(4))
        assertEquals(listOf(2L, 4L), MainListRules.visible(reps, "2024-05-01").map { it["id"] })
    }

    @Test fun nextDayGoesToTheNextDatedSectionOrANewDayAfterTheLatest() {
        val secs = listOf(sec(1, "Mon", "2024-05-06"), sec(2, "Notes"), sec(3, "Wed", "2024-05-08"))
        val items = listOf(row(10, 1), row(11, 1), row(12, 3))
        // Row 10 sits in Mon, which is dated today; the next dated section is Wed (3), so the
        // undated Notes is skipped and no new day is needed.
        assertEquals(MainListRules.NextPlan(3, null, null), MainListRules.nextDayPlan(items, secs, 10, "2024-05-06"))
        // Row 12 is already in the latest dated section, so the plan is a new section for the day
        // after Wed, named Thursday.
        assertEquals(MainListRules.NextPlan(null, "2024-05-09", "Thursday"), MainListRules.nextDayPlan(items, secs, 12, "2024-05-06"))
        // Moves row 11 to section 9, passed as made, i.e. a new section.
        val body = MainListRules.nextDayOrder(items, secs, 11, 9, made = 9)
        // The new section 9 is written after the existing ones.
        assertEquals(listOf(1L, 2L, 3L, 9L), body["sections"])
        // Row 11 moves to section 9 and goes last; the other rows keep their sections.
        assertEquals(listOf(10L to 1L, 12L to 3L, 11L to 9L),
            (body["items"] as List<*>).map { m -> (m as Map<*, *>).let { it["id"] to it["section_id"] } })
    }

    @Test fun layoutGroupsOpenRowsNumbersSectionedListsAndKeepsFoldedSections() {
        val secs = listOf(sec(1, "A"), sec(2, "B"))
        // Row 11 names section 99, which is not among the sections, so it joins the group with no
        // section.
        val lay = listLayout(listOf(row(10, 2), row(11, 99), row(12, 1, "checked" to true), row(13, 1)), secs)
        // Open rows are grouped in section order, with the group with no section first.
        assertEquals(listOf(null, 1L, 2L), lay.groups.map { it.first?.get("id") })
        assertEquals(listOf(listOf(11L), listOf(13L), listOf(10L)), lay.groups.map { g -> g.second.map { it["id"] } })
        // Checked row 12 leaves its section and is listed among the done rows.
        assertEquals(listOf(12L), lay.done.map { it["id"] })
        // With sections present and null list settings, rows are numbered from 1 across the groups
        // in order; with manual false and no sections, no numbers are given.
        assertEquals(mapOf(11L to 1, 13L to 2, 10L to 3), ListRules.numbers(lay.groups, ListRules.manual(null, secs)))
        assertTrue(ListRules.numbers(lay.groups, ListRules.manual(J.obj("manual" to false), emptyList())).isEmpty())
        // Collapsed section ids round-trip through their encoded text; the sets compare equal
        // whatever the order.
        assertEquals(setOf(3L, 7L), ListRules.parseCollapsed(ListRules.encodeCollapsed(setOf(7L, 3L))))
        // Text that does not parse gives an empty set instead of an error.
        assertTrue(ListRules.parseCollapsed("not json").isEmpty())
        // Counter row 4 is left out: two of rows 1 to 3 are open, giving "2 left", and one of
        // those three is done, giving "1/3".
        assertEquals("2 left" to "1/3", ListRules.secStatus(listOf(row(1), row(2), row(3, null, "checked" to true), row(4, null, "counter" to true))))
    }

    @Test fun dragTokensMoveWholeSectionsAndGiveTheOrderBody() {
        val secs = listOf(sec(1, "A"), sec(2, "B"))
        val lay = listLayout(listOf(row(10), row(11, 1), row(12, 2)), secs)
        val toks = Reorder.tokens(lay)
        // Row 10, with no section, comes first; each section's head token is followed by its rows.
        assertEquals(listOf(Tok.Item(10), Tok.Head(1), Tok.Item(11), Tok.Head(2), Tok.Item(12)), toks)
        val moved = Reorder.moveSection(toks, 2, 1)
        // Section 2 moves ahead of section 1 together with its row 12.
        assertEquals(listOf(Tok.Item(10), Tok.Head(2), Tok.Item(12), Tok.Head(1), Tok.Item(11)), moved)
        // Row 10 is then placed after row 11, so it joins section 1; checked row 20 is passed in
        // separately.
        val body = Reorder.orderBody(Reorder.moveItem(moved, 10, Tok.Item(11)), listOf(row(20, 5, "checked" to true)), secs)
        assertEquals(listOf(2L, 1L), body["sections"])
        // Items follow token order with the section each lands in; checked row 20 comes last with
        // section_id null, though its row named section 5.
        assertEquals(listOf(12L to 2L, 11L to 1L, 10L to 1L, 20L to null),
            (body["items"] as List<*>).map { m -> (m as Map<*, *>).let { it["id"] to it["section_id"] } })
    }

    @Test fun bulkPlansLeaveRepeatsOutAndUndateOnlyDatedOpenRows() {
        val picked = listOf(row(1), row(2, null, "chore_id" to 9L), row(3, null, "due_date" to "2024-05-01"),
            row(4, null, "due_at" to "2024-05-01T10:00:00Z", "checked" to true))
        val plan = BulkRules.plan(picked)
        // Row 2 is a repeat (it has chore_id), so it is left out of the plan's ids.
        assertEquals(listOf(1L, 3L, 4L), plan.ids)
        // Leaving a repeat out makes the plan ask first, and its text counts the repeat that
        // stays.
        assertTrue(plan.ask)
        assertTrue(plan.body.contains("1 repeating task stays"))
        assertFalse(BulkRules.plan(listOf(row(1))).ask)
        // A pick made only of repeats is flagged onlyReps.
        assertTrue(BulkRules.plan(listOf(row(2, null, "chore_id" to 9L))).onlyReps)
        // Row 3 is open and has a due date; row 4 has a due time but is checked, so only row 3 is
        // returned.
        assertEquals(listOf(3L), BulkRules.dated(picked))
        // 3 and 2 give "Select All"; 3 and 3 give "Deselect All".
        assertEquals("Select All", BulkRules.allLabel(3, 2))
        assertEquals("Deselect All", BulkRules.allLabel(3, 3))
    }

    @Test fun smartAddRoutesBySectionPrefixAndPlainAddsAreAutoSorted() {
        val d = J.obj("list" to J.obj("id" to 1L, "kind" to "todo"), "sections" to mutableListOf<Any?>(sec(5, "Monday"), sec(6, "Clothes")),
            "items" to mutableListOf<Any?>())
        // "monday - " matches section Monday in any letter case and is taken off, leaving "call
        // mum" for section 5.
        val t = TypedAdd.smart("monday - call mum", d, "UTC")!!
        assertEquals(5L to "call mum", t.sectionId to t.rest)
        // On a grocery list, "eggs" gives no smart add.
        assertNull(TypedAdd.smart("eggs", J.obj("list" to J.obj("kind" to "grocery")), "UTC"))
        val counted = TypedAdd.smartBody(t.copy(dueAt = 0L, date = "2024-05-06"), d, true)
        // With the flag true the body is marked as a counter and carries no due_at.
        assertEquals(true, counted["counter"]); assertFalse(counted.containsKey("due_at"))
        val (body, guess) = TypedAdd.plainBody("socks", d, false)
        // "socks" is guessed into Clothes (6), and the body asks for the "auto" sort.
        assertEquals(6L, guess?.id)
        assertEquals(6L to "auto", body["section_id"] to body["sort"])
    }

    @Test fun swipeSettlesAndLinksAndFinishDatesAreCleaned() {
        // With 100 and a width of 76, a drag of -70 settles at -1 and a drag of -40 snaps to -76.
        assertEquals(-1f, SwipeRules.settle(-70f, 100f, 76f))
        assertEquals(-76f, SwipeRules.settle(-40f, 100f, 76f))
        // With 0 as the second value, a drag of -30 settles back to 0.
        assertEquals(0f, SwipeRules.settle(-30f, 0f, 76f))
        assertEquals(listOf("Docs" to "https://a.b/c", "" to "http://x.y"),
            ItemRules.linksOut(listOf(" Docs " to "a.b/c", "none" to " ", "" to "http://x.y")))
        // Here the first date is a day before the second, so two days are added to the second; in
        // the next case the first is later, so two days are added to the first.
        assertEquals("2024-05-04", ItemRules.bump("2024-05-01", "2024-05-02", 2))
        assertEquals("2024-05-12", ItemRules.bump("2024-05-10", "2024-05-02", 2))
    }
}
