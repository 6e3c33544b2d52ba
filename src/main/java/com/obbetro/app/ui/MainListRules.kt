package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.QuickParse
import com.obbetro.shared.WhenParser
import com.obbetro.shared.a
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure rules for the main list: date math, day chips, the next-day planner,
 * the tick toast, the tag row and the smart-add target/body.
 */
object MainListRules {

    /** Parses the leading YYYY-MM-DD of `s`, or null when it isn't a date. */
    private fun day(s: String): LocalDate? = runCatching { LocalDate.parse(s.take(10)) }.getOrNull()

    /** "Mon, Jun 15" from an ISO YYYY-MM-DD date. */
    fun fmtDay(s: String?): String =
        s?.let { day(it) }?.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)) ?: (s ?: "")

    /** "Monday". */
    fun weekdayName(s: String): String =
        day(s)?.format(DateTimeFormatter.ofPattern("EEEE", Locale.US)) ?: s

    /** "Jun 15". */
    fun monthDay(s: String): String =
        day(s)?.format(DateTimeFormatter.ofPattern("MMM d", Locale.US)) ?: s

    /** Add days to an ISO YYYY-MM-DD date; an unparsable input comes back unchanged. */
    fun addDays(s: String, n: Long): String =
        day(s)?.plusDays(n)?.toString() ?: s

    /** "2 items" / "1 item". */
    fun plural(n: Int, w: String): String = "$n $w${if (n == 1) "" else "s"}"

    /** "a, b and c". */
    fun andList(a: List<String>): String =
        if (a.size <= 1) a.firstOrNull() ?: "" else a.dropLast(1).joinToString(", ") + " and " + a.last()

    /** The day-chips row: today and the next six days, plus a "This weekend"
     *  chip, each as (label, date, sub). */
    fun dayChips(today: String): List<Triple<String, String, String>> {
        val all: MutableList<Triple<String, String, String>> = mutableListOf()
        for (i in 0L until 7L) {
            val date = addDays(today, i)
            all.add(Triple(if (i == 0L) "Today" else weekdayName(date), date, weekdayName(date)))
        }
        // ISO weekday values run Monday=1 to Sunday=7, so rem 7 maps Sunday to 0 and Saturday to
        // 6. An unparsable date falls back to 0.
        val dw = day(today)?.dayOfWeek?.value?.rem(7) ?: 0 // 0=Sun, 6=Sat
        // This jumps to this week's Saturday. On a Wednesday dw=3, so it adds 3 days. Saturday
        // adds 0 and Sunday keeps today, so the chip never points to a past day.
        val wk = if (dw != 0) addDays(today, (6 - dw) % 7L) else today
        all.add(Triple("This weekend", wk, "This weekend"))
        return all
    }

    /** "3 tasks from earlier days aren't done. Move them to today?" */
    fun rolloverQuestion(count: Int, names: List<String>): String {
        val from = if (names.size > 3) "earlier days" else andList(names)
        val their = if (count == 1) "isn't" else "aren't"
        val them = if (count == 1) "it" else "them"
        return "${plural(count, "task")} from $from $their done. Move $them to today?"
    }

    data class NextPlan(val targetId: Long?, val newDate: String?, val newName: String?)

    /** Where a task moves for the Next-day action: the next later section that
     *  has a date, else the next later section, else a new day after the latest
     *  dated section (or after today). */
    fun nextDayPlan(items: List<Map<String, Any?>>, sections: List<Map<String, Any?>>, itemId: Long, today: String): NextPlan {
        val groups = groupIds(items, sections)
        val mine = groups.indexOfFirst { itemId in it.second }
        /**
         * When itemId is in no group, mine is -1, so every group counts as later.
         */
        val rest = groups.drop(mine + 1)
        val byId = sections.associateBy { it["id"].long_() }
        val next = rest.firstOrNull { it.first != null && byId[it.first]?.get("date").s() != null }
            ?: rest.firstOrNull { it.first != null }
        if (next != null) return NextPlan(next.first, null, null)
        /**
         * ISO dates sort as strings in date order, so the last one is the latest.
         */
        val latest = sections.mapNotNull { it["date"].s()?.take(10) }.sorted().lastOrNull()
        val nd = addDays(latest ?: today, 1)
        return NextPlan(null, nd, weekdayName(nd))
    }

    /** Ordered (sectionId|null, [itemId]) groups: null for the unsectioned
     *  items first, then each section's own items in order. */
    fun groupIds(items: List<Map<String, Any?>>, sections: List<Map<String, Any?>>): List<Pair<Long?, List<Long>>> {
        val knownSec: MutableSet<Long> = mutableSetOf()
        for (s in sections) {
            val id = s["id"].long_()
            if (id != null) knownSec.add(id)
        }
        // A linked map keeps the unsectioned group first and the sections in their given order. A
        // repeated section id resets its list but keeps its first position.
        val out: MutableMap<Long?, MutableList<Long>> = linkedMapOf<Long?, MutableList<Long>>(null to mutableListOf())
        for (s in sections) {
            val id = s["id"].long_()
            if (id != null) out[id] = mutableListOf()
        }
        for (it in items) {
            val id = it["id"].long_() ?: continue
            val s = it["section_id"].long_()
            val sec = if (s != null && s in knownSec) s else null
            // The null key is seeded first and every other key is either a known section or null,
            // so the !! lookup always finds a list.
            out[sec]!!.add(id)
        }
        return out.map { it.key to it.value.toList() }
    }

    /** The reorder body that moves `itemId` to the top of the `target` group,
     *  adding the group `made` when it doesn't exist yet. */
    fun nextDayOrder(items: List<Map<String, Any?>>, sections: List<Map<String, Any?>>, itemId: Long, target: Long, made: Long? = null): Map<String, Any?> {
        // Removing itemId from every group first keeps it in the body exactly once.
        val groups = groupIds(items, sections).map { it.first to it.second.filter { it != itemId }.toMutableList() }.toMutableList()
        if (made != null && groups.none { it.first == made }) groups.add(made to mutableListOf())
        // Throws when target is neither an existing section nor `made`. The unsectioned group
        // can't be a target because target is non-null.
        val tg = groups.first { it.first == target }
        tg.second.add(0, itemId)
        val secs = groups.mapNotNull { it.first }.toMutableList()
        val ord = groups.flatMap { g -> g.second.map { J.obj("id" to it, "section_id" to g.first) } }.toMutableList()
        return J.obj("sections" to secs, "items" to ord)
    }

    /** The section reorder body that moves `sid` to the top; the others keep
     *  their order. */
    fun sectionToTop(sections: List<Map<String, Any?>>, sid: Long): Map<String, Any?> {
        val secIds = sections.mapNotNull { it["id"].long_() }
        // sid leads even when it isn't among sections.
        return J.obj("sections" to (listOf(sid) + secIds.filter { it != sid }).toMutableList())
    }

    /** Whether a row still counts as open: not checked, not a counter, not
     *  expired, and, when recurring, due today. */
    private fun counts(x: Map<String, Any?>, today: String?): Boolean =
        !x["checked"].truthy() && !x["counter"].truthy() && x["chore_status"] != "expired" &&
            (x["chore_id"] == null || x["due_date"]?.toString() == today)

    /** The toast shown after ticking a row: "Done: X", "<section> done!" when
     *  the section has nothing else open, or the unpin note. */
    fun tickToast(
        i: Map<String, Any?>, items: List<Map<String, Any?>>, sections: List<Map<String, Any?>>,
        today: String?, unpins: Boolean, shop: Boolean, routine: Boolean = false,
    ): Pair<String, Long> {
        val name = i["text"]?.toString() ?: ""
        val others = items.count { !idEq(it["id"], i["id"]) && counts(it, today) }
        val sec = if (!shop && i["section_id"] != null) sections.firstOrNull { idEq(it["id"], i["section_id"]) } else null
        val secOthers = if (sec != null) items.count {
            idEq(it["section_id"], sec["id"]) && !idEq(it["id"], i["id"]) && counts(it, today)
        } else -1
        return when {
            // When ticking leaves the whole list with nothing open, the plain toast wins over the
            // section toast.
            others == 0 && !shop -> "Done: $name" to 4000L
            // secOthers is 0 only when sec was found, so the !! holds.
            secOthers == 0 && !routine -> "${sec!!["name"]} done!" to 4000L
            unpins -> "Done and unpinned: $name" to 6000L
            else -> "Done: $name" to 4000L
        }
    }

    /** Hides expired recurring rows, recurring rows due before today, and
     *  checked recurring rows whose occurrence is after today; non-recurring
     *  rows always show. */
    fun visible(items: List<Map<String, Any?>>, today: String?): List<Map<String, Any?>> {
        if (today == null) return items
        return items.filter { x ->
            if (x["chore_id"] == null) return@filter true
            if (x["chore_status"] == "expired") return@filter false
            // A recurring row with no due_date compares as "" and so is hidden.
            if ((x["due_date"]?.toString() ?: "") < today) return@filter false
            // A missing occurrence_date compares as "" and never hides the row.
            if (x["checked"].truthy() && (x["occurrence_date"].s() ?: "") > today) return@filter false
            true
        }
    }

    /** Whether ticking this row unpins it: a non-recurring to-do pinned as an
     *  item without "always". */
    fun unpins(i: Map<String, Any?>, pins: List<Map<String, Any?>>, shop: Boolean): Boolean {
        if (shop || i["chore_id"] != null) return false
        // Only the first item pin for this row decides.
        val p = pins.firstOrNull { it["kind"] == "item" && idEq(it["ref_id"], i["id"]) } ?: return false
        return !p["always"].truthy()
    }

    /** Whether a pending row shows as waiting: it has a temporary id, no
     *  pending timestamp, the app is offline, or it has pended for 3 s or more. */
    fun waiting(i: Map<String, Any?>, online: Boolean, nowMs: Long): Boolean {
        if (!i["_pending"].truthy()) return false
        val ts = i["_pendingTs"].long_()
        val id = i["id"].long_() ?: 0
        // A row without an id reads as 0, not as a temporary one. For example, a row that pended
        // at 1000 ms is waiting at 4000 ms, since 3000 ms have passed.
        return id < 0 || ts == null || !online || nowMs - ts >= 3000
    }

    /** Build a row's tag list. `byName` is the checker's name or null;
     *  `fromDay` is the day the row came from, or null. */
    fun tags(
        i: Map<String, Any?>, list: Map<String, Any?>?, chores: List<Map<String, Any?>>,
        sec: Map<String, Any?>?, today: String?, byName: String?, nowMs: Long, tz: String, fromDay: String? = null,
    ): List<RowTag> {
        val out = mutableListOf<RowTag>()
        val shop = canShop(list)
        val checked = i["checked"].truthy()
        val missed = i["chore_status"] == "expired"
        val routine = list?.let { Reorder.routine(it) } ?: false
        if (fromDay != null) out.add(RowTag("from ${fmtDay(fromDay)}", "warn"))
        i["category"].s()?.let { c -> if (c.isNotBlank() && !shop) out.add(RowTag(c)) }
        if (i["carried"].truthy()) out.add(RowTag("carried over", "warn"))
        if (i["snooze_back"].truthy() && !checked) out.add(RowTag("Snoozed", "snz"))
        if (i["status"] == "progress" && !checked) out.add(RowTag("In progress", "prog"))
        // "due Jun 11" only when a dated sighting is still ahead of today.
        val dueDate = i["due_date"].s()?.take(10)
        if (i["chore_id"] != null && dueDate != null && today != null && dueDate > today) out.add(RowTag("due ${fmtDay(dueDate)}"))
        if (missed && dueDate != null) out.add(RowTag("missed ${fmtDay(dueDate)}"))
        val ch = if (i["chore_id"] != null) chores.firstOrNull { idEq(it["id"], i["chore_id"]) } else null
        if (ch != null && !routine) {
            out.add(RowTag("⟳ Repeats ${RepeatRules.text(ch["recurrence"].o(), ch["time_of_day"].s())}", "rep"))
            if (checked) ch["next_date"].s()?.let { n -> out.add(RowTag("next ${fmtDay(n)}")) }
        }
        val choreTime = ch != null && ch["time_of_day"].s() != null && !routine
        // The section's date is inherited only when the row carries no date of its own.
        if (fromDay == null && i["chore_id"] == null && dueDate == null && i["due_at"] == null) {
            sec?.get("date").s()?.let { sd -> out.add(RowTag(fmtDay(sd), "inh", "today")) }
        }
        if (fromDay == null && i["chore_id"] == null && dueDate != null && i["due_at"] == null) {
            out.add(RowTag(monthDay(dueDate), "plain", "today"))
        }
        val dueAt = i["due_at"].s()?.let { Offline.parseIsoMs(it) }
        // When the matched chore has a time_of_day and the list isn't routine, the due_at label is
        // dropped. An overdue open row then gets only "due now".
        if (dueAt != null && !choreTime) {
            val r = WhenParser.localParts(tz, dueAt)
            val label = "${monthDay(r.date)}, ${WhenParser.fmtTime(String.format("%02d:%02d", r.hour, r.minute))}"
            out.add(RowTag(label, if (dueAt < nowMs && !checked) "warn" else "plain", "alarm"))
        } else if (dueAt != null && !checked && dueAt < nowMs) {
            out.add(RowTag("due now", "warn"))
        }
        if (checked && byName != null) out.add(RowTag("by $byName", "text"))
        val stepsArr = i["steps"].a()
        if (stepsArr != null && stepsArr.isNotEmpty()) {
            val done = stepsArr.count { it.o()?.get("done").truthy() }
            out.add(RowTag("$done/${stepsArr.size}", if (done == stepsArr.size) "ok" else "plain", "steps"))
        }
        val est = i["estimate_min"].long_()
        if (est != null && est > 0 && !checked) out.add(RowTag("≈ ${ListRules.webMin(est)}", "plain", "clock"))
        if (i["star"].truthy() && list?.get("kind") == "todo" && list["type_id"] == null && list["type"] == null) {
            out.add(RowTag("star", "plain", "star"))
        }
        i["note"].s()?.let { n -> if (n.isNotBlank()) out.add(RowTag(n, "text")) }
        return out
    }

    /** The add-field hint for a list. */
    fun addHint(list: Map<String, Any?>?): String {
        // Shop lists are checked before routine ones, so a list that is both gets the shop hint.
        if (list != null && Reorder.has(list, "shop")) return "Add item — \"2 gal milk\", \"eggs #dairy\""
        if (list != null && Reorder.routine(list)) return "Add a one-off task for today"
        return "Add a task"
    }

    /** A smart-add target — a section prefix ("Tuesday: coddle fish") or a
     *  parsed leading date phrase. */
    data class Target(
        val sectionId: Long?, val name: String, val date: String?, val rest: String,
        val isNew: Boolean = false, val time: String? = null, val dueAt: Long? = null,
        val repeat: Map<String, Any?>? = null,
    )

    /** Moves a trailing day word to the front: "call the plumber on monday" →
     *  "Monday call the plumber"; "tonight" becomes "Today". */
    fun spokenDayFirst(said: String): String {
        /**
         * The lazy first group plus the end anchor means the day word must come last, with an
         * optional "." or "!". For example, "buy milk, tomorrow." gives "Tomorrow buy milk".
         */
        val m = Regex(
            "^(.+?)[\\s,]+(?:on |by |this |for )?(today|tonight|tomorrow|sunday|monday|tuesday|wednesday|thursday|friday|saturday)[.!]?$",
            RegexOption.IGNORE_CASE,
        ).find(said.trim()) ?: return said
        val day = m.groupValues[2].let {
            if (it.equals("tonight", true)) "Today" else it.lowercase().replaceFirstChar { c -> c.uppercase() }
        }
        return "$day ${m.groupValues[1]}"
    }

    /** Resolves a smart-add entry. A section whose name prefixes the text wins
     *  (longest name first); otherwise, with dayPlan, a leading date phrase
     *  targets the section on that date, or a new section for that day. */
    fun smartTarget(raw: String, sections: List<Map<String, Any?>>, dayPlan: Boolean, tz: String, now: Long = WhenParser.nowMs()): Target? {
        val said = raw.trimStart()
        // Longest names go first, so "Tuesday night" wins over "Tuesday" for the same text.
        for (s in sections.sortedByDescending { it["name"].toString().length }) {
            val n = s["name"] ?: continue
            val name = n.toString()
            // The name is escaped so it matches literally. A separator and a non-blank rest are
            // required, so a bare section name doesn't match.
            val m = Regex("^${Regex.escape(name)}(?:\\s*[:\\-–,]\\s*|\\s+)(\\S[\\s\\S]*)$", RegexOption.IGNORE_CASE).find(said) ?: continue
            return Target(s["id"].long_(), name, s["date"].s()?.take(10), m.groupValues[1].trim())
        }
        // Section prefixes match even without dayPlan; only date phrases need it.
        if (!dayPlan) return null
        val lead = WhenParser.findWhen(said, tz, now) ?: return null
        // A date phrase with nothing after it yields no target.
        if (lead.text.isBlank()) return null
        val date = lead.whenAt.date
        val time = lead.whenAt.time
        // The parser's instant is preferred; otherwise the date and time are converted in tz.
        val dueAt = if (time != null) (lead.whenAt.atMs ?: WhenParser.zonedToUtc(date, time, tz)) else null
        // When several sections share the date, the first one gets the row.
        val live = sections.firstOrNull { it["date"].s()?.take(10) == date }
        return if (live != null) Target(live["id"].long_(), live["name"].toString(), date, lead.text, time = lead.whenAt.time, dueAt = dueAt)
        else Target(null, weekdayName(date), date, lead.text, isNew = true, time = lead.whenAt.time, dueAt = dueAt)
    }

    /** The add body for a smart-add target: quick-add's parse of the rest,
     *  the due time when a timed phrase was given, and the target section. */
    fun smartBody(t: Target, kind: String, grocery: Boolean, dayPlan: Boolean): Map<String, Any?> {
        val p = QuickParse.parse(t.rest, grocery, !grocery)
        val body = J.obj("text" to p.text)
        if (grocery) {
            p.qty?.let { body["qty"] = it }
            p.unit?.let { body["unit"] = it }
        }
        p.category?.let { body["category"] = it }
        // Due fields go out only for a timed phrase on a day-plan list.
        if (dayPlan && t.dueAt != null && t.date != null) {
            body["due_date"] = t.date
            body["due_at"] = Offline.iso(t.dueAt)
        }
        if (t.sectionId != null) {
            body["section_id"] = t.sectionId
        } else {
            body["section_date"] = t.date
            body["section_name"] = t.name
        }
        return body
    }
}
