package com.obbetro.app

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.QuickParse
import com.obbetro.shared.WhenParser
import com.obbetro.shared.a
import com.obbetro.shared.o
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The shared rules the jobs rest on: quick-add parsing, dates and times, and the offline overlay. */
class SharedRulesTest {
    private val tz = "America/New_York"
    // Wednesday 2026-12-16, 10:00 in New York.
    private val now = WhenParser.zonedToUtc("2026-12-16", "10:00", tz)

    @Test fun quickAddTakesQuantityUnitAndCategoryOnGroceryOnly() {
        val g = QuickParse.body("2 lb apples #fruit", "grocery", tz, now)
        assertEquals("apples", g["text"]); assertEquals(2.0, g["qty"]); assertEquals("lb", g["unit"])
        val t = QuickParse.body("2 lb apples", "todo", tz, now)
        assertEquals("2 lb apples", t["text"]); assertNull(t["qty"])
        // An x between the count and the name is a count marker; a word's last x is not.
        assertEquals("eggs" to 2.0, QuickParse.parse("2 x eggs", true).let { it.text to it.qty })
        assertEquals("box 2" to null, QuickParse.parse("box 2", true).let { it.text to it.qty })
    }

    @Test fun datesAndTimesAreFoundAndTakenOutOfTheText() {
        val a = WhenParser.findWhen("call mom tomorrow at 5pm", tz, now)!!
        assertEquals("call mom", a.text); assertEquals("2026-12-17", a.whenAt.date); assertEquals("17:00", a.whenAt.time)
        val b = WhenParser.findWhen("dentist fri", tz, now)!!
        assertEquals("dentist", b.text); assertEquals("2026-12-18", b.whenAt.date); assertNull(b.whenAt.time)
        // A time that has passed today falls on tomorrow, and is marked as not dated.
        val c = WhenParser.findWhen("standup 9:30", tz, now)!!
        assertEquals("2026-12-17", c.whenAt.date); assertFalse(c.whenAt.dated)
        assertEquals("2027-03-14", WhenParser.findWhen("taxes 3/14", tz, now)!!.whenAt.date)
        assertNull(WhenParser.findWhen("milk and eggs", tz, now))
    }

    @Test fun aQueuedAddAndTickShowOnTheCachedPage() {
        val page = J.obj("list" to J.obj("id" to 5L), "items" to mutableListOf<Any?>(
            J.obj("id" to 1L, "text" to "done one", "checked" to true)))
        val cache = { p: String -> if (p == "/api/lists/5") page else null }
        val (add, addRes) = Offline.makeOp(9L, "POST", "/api/lists/5/items", J.obj("text" to "milk"), cache) { listOf("/api/lists/5") }
        val (tick, _) = Offline.makeOp(9L, "PATCH", "/api/items/1", J.obj("checked" to false), cache) { listOf("/api/lists/5") }
        val shown = Offline.overlay("/api/lists/5", page, listOf(add, tick), 9L)!!
        val rows = a(shown["items"])!!.map { o(it)!! }
        // The new row goes before the first checked one, under the temp id the op carries.
        assertEquals(listOf("milk", "done one"), rows.map { it["text"] })
        assertEquals(o(addRes["item"])!!["id"], rows[0]["id"])
        assertEquals(false, rows[1]["checked"])
        assertTrue(Offline.queueable("POST", "/api/lists/5/items", J.obj("text" to "x"), 9L))
        assertFalse(Offline.queueable("POST", "/api/lists/5/items", J.obj("text" to "x", "repeat" to J.obj()), 9L))
    }
}
