package com.obbetro.app.ui

import com.obbetro.shared.AutoSort
import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.QuickParse
import com.obbetro.shared.QuickRecur
import com.obbetro.shared.WhenParser
import com.obbetro.shared.a
import com.obbetro.shared.long
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// =====================================================================
// TypedAdd.kt — the parsing + routing for one-line typed adds, so the
// logic lives in one testable place instead of the screen. The screen
// just calls these and shows a toast.
//
//  · smart() — "do the dishes daily" on a repeat list becomes a repeat,
//    and otherwise the line is routed to a section by MainListRules.
//  · smartBody() / plainBody() — the request body for a routed line and
//    for a plain one.
//  · autoGuess() — the sort guess that fills section_id on a plain add,
//    from AutoSort.guess over the list's sorted items and samples.
// =====================================================================

object TypedAdd {
    /// (smart, repeat) for a list — the two shapes QuickParse parses for.
    fun quickKind(l: Map<String, Any?>?): Pair<Boolean, Boolean> =
        Reorder.has(l, "shop") to (!Reorder.has(l, "qty") && l?.get("type") != null)

    /// The day-plan shape: lists with due dates, except shop-style and
    /// routine lists.
    fun dayPlan(l: Map<String, Any?>?): Boolean =
        Reorder.has(l, "due") && !Reorder.has(l, "shop") && !Reorder.routine(l)

    /// The counter applies to todo lists only, never to shop-style or
    /// routine lists.
    fun countOk(l: Map<String, Any?>?): Boolean =
        l?.get("kind") == "todo" && !Reorder.has(l, "shop") && !Reorder.routine(l)

    /// Text, quantity, unit and category for one line, parsed for the
    /// list's shape.
    fun parsed(text: String, l: Map<String, Any?>?): MutableMap<String, Any?> {
        val (smart, repeat) = quickKind(l)
        val p = QuickParse.parse(text, grocery = smart, noQty = repeat)
        return J.obj("text" to p.text).apply {
            p.qty?.let { put("qty", it) }
            p.unit?.let { put("unit", it) }
            p.category?.let { put("category", it) }
        }
    }

    /// The section target for a line, or null for a blank one. A leading
    /// repeat phrase wins over keywords on a repeat list: the typed
    /// phrase IS the schedule ("archive weekly" means every week).
    fun smart(
        v: String,
        d: Map<String, Any?>?,
        tz: String,
        now: Long = WhenParser.nowMs(),
    ): MainListRules.Target? {
        val list = o(d?.get("list"))
        // A blank or whitespace-only line yields no target, but only after the list is read, so a
        // null payload with blank text still returns null.
        if (v.isBlank()) return null
        if (Reorder.has(list, "repeat")) {
            // Only repeat lists try the repeat phrase; when none is found the line falls through
            // to keyword routing below.
            QuickRecur.parsePhrase(v)?.let { phrase ->
                return MainListRules.Target(
                    dueAt = null, date = null,
                    name = QuickRecur.summary(phrase.rule),
                    sectionId = null,
                    rest = phrase.rest,
                    repeat = phrase.rule,
                )
            }
        }
        val smart = dayPlan(list)
        val sections = jobjsOf(d?.get("sections"))
        return MainListRules.smartTarget(v, sections, dayPlan = smart, tz = tz, now = now)
    }

    /// Body for a routed line. A repeat phrase goes through
    /// QuickRecur.body; counted adds drop the due date and time.
    fun smartBody(
        t: MainListRules.Target,
        d: Map<String, Any?>?,
        count: Boolean,
    ): Map<String, Any?> {
        // A repeat target's body comes wholly from QuickRecur, so parsed fields, section and
        // counter are never added to it.
        t.repeat?.let { return QuickRecur.body(QuickRecur.Phrase(it.toMutableMap(), t.rest)) }
        val list = o(d?.get("list"))
        val body = parsed(t.rest, list)
        val smart = dayPlan(list)
        // Due fields are set only on day-plan lists, and only when both the instant and the date
        // are known.
        if (smart && t.dueAt != null && t.date != null) {
            body.put("due_date", t.date)
            body.put("due_at", Offline.iso(t.dueAt))
        }
        if (t.sectionId != null) body.put("section_id", t.sectionId)
        else {
            // With no section id, the date and name are sent instead, even when they are null.
            body.put("section_date", t.date)
            body.put("section_name", t.name)
        }
        if (count) {
            body.put("counter", true)
            // This runs after the due fields are set, so a counted add never carries a due date,
            // even on a day-plan list.
            body.remove("due_date"); body.remove("due_at")
        }
        return body
    }

    /// Body for a plain one-box line (no smart keywords): parsed fields,
    /// plus the sort guess when the list has sections and autosort isn't
    /// off.
    fun plainBody(
        v: String,
        d: Map<String, Any?>?,
        count: Boolean,
    ): Pair<MutableMap<String, Any?>, AutoSort.Section?> {
        val list = o(d?.get("list"))
        val body = parsed(v, list)
        if (count) body.put("counter", true)
        val guess = autoGuess(body["text"].toString(), d)
        // A missing or null autosort counts as on; only an explicit false turns it off. With no
        // guess, sort is still sent as "none".
        if (jobjsOf(d?.get("sections")).isNotEmpty() && (list?.get("autosort") != false)) {
            if (guess != null) body.put("section_id", guess.id)
            body.put("sort", if (guess != null) "auto" else "none")
        }
        return body to guess
    }

    /// The toast for a repeat phrase, from the created type.
    fun repeatToast(rule: Map<String, Any?>, chore: Map<String, Any?>?): String? =
        chore?.let { c ->
            val next = s(c["next_date"])?.take(10)
            "${QuickRecur.summary(rule)}${next?.let { " · next ${nextText(c, it)}" } ?: ""}"
        }

    /// The section a quick add files into, guessed by AutoSort.guess from
    /// the list's sorted items, the sort samples and the learned words.
    fun autoGuess(text: String, d: Map<String, Any?>?): AutoSort.Section? {
        val r = d ?: return null
        val list = o(r["list"]) ?: return null
        val sections = jobjsOf(r["sections"])
        // No guess without sections, with autosort explicitly false, or for blank text.
        if (sections.isEmpty() || list["autosort"] == false || text.isBlank()) return null
        val names = sections.associate { section -> long(section["id"]) to AutoSort.key(section["name"]?.toString()) }
        // Only items whose section id matches a current section are kept, which is what makes the
        // non-null assertion on the name lookup below hold.
        val lookalikes = jobjsOf(r["items"]).filter {
            val sid = long(it["section_id"])
            // repeats don't teach the labelling model
            sid != null && it["chore_id"] == null && names.containsKey(sid)
        }.map { AutoSort.Example(it["text"]?.toString().orEmpty(), names[long(it["section_id"])]!!) }
        val sort = o(r["sort"])
        // The list's own items come first in the pool, then the sort samples.
        val pool = lookalikes + jobjsOf(sort?.get("others")).map {
            AutoSort.Example(it["t"]?.toString().orEmpty(), it["s"]?.toString().orEmpty())
        }
        val targets = sections.map { AutoSort.Section(long(it["id"]), it["name"]?.toString().orEmpty()) }
        return AutoSort.guess(text, targets, pool, jobjsOf(sort?.get("learned")).map {
            AutoSort.Learned(it["w"]?.toString().orEmpty(), it["s"]?.toString().orEmpty())
        })
    }

    /// Where an item can be moved: any section but the one it's in. Date
    /// shown so it's clear which Sunday is which.
    fun moveOptions(item: Map<String, Any?>, sections: List<Map<String, Any?>>): List<Pair<Long?, String>> =
        sections.filter { long(it["id"]) != long(item["section_id"]) }
            .map { section -> long(section["id"]) to (section["name"].toString() + (s(section["date"])?.let { " · " + MainListRules.fmtDay(it) } ?: "")) }

    /// The toast after a move, naming where the item went.
    fun movedToast(toName: String?): String =
        if (toName == null) "Moved out of the section. Next time it stays put."
        else "Moved to $toName. Next time it goes there."

    /// The next-firing label a repeat toast shows: weekday and time, with
    /// the date as well when it is more than six days away.
    private fun nextText(c: Map<String, Any?>, next: String): String {
        // Without a parseable next_at, the label falls back to the day alone.
        val ms = s(c["next_at"])?.let { Offline.parseIsoMs(it) }
            ?: return MainListRules.fmtDay(next)
        // Measured from noon on the next date in the device zone: a date 7 days ahead is about 7 ×
        // 86,400,000 ms away, past the 518,400,000 ms limit, so the date is shown. A date that
        // fails to parse counts as near.
        val far = try {
            LocalDate.parse(next).atTime(12, 0).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli() - System.currentTimeMillis() > 6L * 86_400_000L
        } catch (e: Throwable) { false }
        // Locale.US keeps weekday and month names in English whatever the device locale.
        val fmt = DateTimeFormatter.ofPattern(if (far) "EEE, MMM d, h:mm a" else "EEE h:mm a", Locale.US)
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(fmt)
    }

    /// The objects in an array value; anything else in it is skipped.
    private fun jobjsOf(v: Any?): List<Map<String, Any?>> =
        a(v)?.mapNotNull { o(it) } ?: emptyList()
}
