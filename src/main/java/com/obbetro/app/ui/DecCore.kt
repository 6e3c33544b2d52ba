package com.obbetro.app.ui

import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

// Pure Dec domain + formatting/sorting helpers, no Android, no Compose.

object DecCore {

    private const val NUL = "\u0000" // separates the parts packed into a history entry's t

    data class Opt(val id: Long, val t: String, val v: List<Long>, val n: Long)
    data class Cmt(val id: Long, val u: Long?, val t: String, val w: String)
    data class Hist(val k: String, val u: Long?, val t: String, val w: String)
    data class Dec(val a: String, val by: Long?, val agreed: List<Long>, val w: String)
    /**
     * Any state other than "decided", including an unknown one, counts as open.
     */
    data class Q(
        val id: Long, val text: String, val state: String,
        val need: List<Long>, val by: String?, val later: Boolean,
        val options: List<Opt>, val comments: List<Cmt>,
        val history: List<Hist>, val decision: Dec?,
    )
    data class Person(val id: Long, val name: String, val color: String?)

    // Maximum number of options.
    const val MAX_OPT = 12

    // Length caps for question text, answers and comments.
    const val TEXT_MAX = 300
    const val ANSWER_MAX = 1000
    const val CMT_MAX = 2000

    // --- payload -> models ---------------------------------------------------

    // Ids of a JSON array; entries that aren't ids are skipped, a missing array gives an empty list.
    private fun ids(v: Any?): List<Long> = a(v)?.mapNotNull { long_(it) } ?: emptyList()

    // Builds a question from its decoded JSON map; missing fields fall back to defaults.
    fun q(o: Map<String, Any?>): Q {
        val options = jobjs(o["options"]).map { m ->
            Opt(long_(m["id"]) ?: 0L, m["t"]?.toString() ?: "", ids(m["v"]), long_(m["n"]) ?: 0L)
        }
        val comments = jobjs(o["comments"]).map { m ->
            Cmt(long_(m["id"]) ?: 0L, long_(m["u"]), m["t"]?.toString() ?: "", m["w"]?.toString() ?: "")
        }
        val history = jobjs(o["history"]).map { m ->
            Hist(m["k"]?.toString() ?: "", long_(m["u"]), m["t"]?.toString() ?: "", m["w"]?.toString() ?: "")
        }
        // Fully qualified because the parameter o shadows the imported o function.
        val decMap = com.obbetro.shared.o(o["decision"])
        val dec = decMap?.let { m ->
            Dec(m["a"]?.toString() ?: "", long_(m["by"]), ids(m["agreed"]), m["w"]?.toString() ?: "")
        }
        return Q(
            id = long_(o["id"]) ?: 0L, text = o["text"]?.toString() ?: "",
            state = o["state"]?.toString() ?: "open",
            need = ids(o["need"]),
            by = o["by"]?.toString()?.takeIf { it.isNotEmpty() && it != "null" },
            later = truthy(o["later"]),
            options = options, comments = comments, history = history, decision = dec,
        )
    }

    /**
     * A null map or a missing "questions" array gives an empty list.
     */
    fun questions(d: Map<String, Any?>?): List<Q> = jobjs(d?.get("questions")).map(::q)

    fun people(d: Map<String, Any?>?): List<Person> = jobjs(d?.get("people")).mapNotNull { m ->
        // Entries without an id are skipped.
        long_(m["id"])?.let { Person(it, m["name"]?.toString() ?: "", s(m["color"])) }
    }

    // --- derived state --------------------------------------------------------

    fun isOpen(q: Q): Boolean = q.state != "decided"

    /**
     * Sums the stored counts n, not the sizes of v.
     */
    fun votes(q: Q): Long = q.options.sumOf { it.n }

    /**
     * On equal counts maxByOrNull keeps the first option. Null when there are no options or every
     * count is zero.
     */
    fun leader(q: Q): Opt? = q.options.maxByOrNull { it.n }?.takeIf { it.n > 0 }

    fun tied(q: Q): Boolean {
        val lead = leader(q) ?: return false
        // Tied only when another option has the leader's count, e.g. counts 3, 3, 1 give true.
        return q.options.count { it.n == lead.n } > 1
    }

    // Option letter by index: 65 + i (A–Z for 0..25).
    fun letter(i: Int): String = (65 + i).toChar().toString()

    // --- sorting / filter -----------------------------------------------------

    // Open only: not-later first, then by date string ascending (no date last), then id.
    fun sortOpen(qs: List<Q>): List<Q> =
        qs.filter { isOpen(it) }.sortedWith(
            compareBy<Q> { if (it.later) 1 else 0 }
                .thenBy { it.by ?: "9" }
                .thenBy { it.id }
        )

    // Decided only: newest decision first (w desc).
    fun sortDecided(qs: List<Q>): List<Q> =
        qs.filter { !isOpen(it) }.sortedByDescending { it.decision?.w ?: "" }

    // Case-insensitive substring match over the question text, the decision answer and every
    // option and comment text. An empty or whitespace-only term matches everything.
    fun matches(q: Q, term: String): Boolean {
        // The term is trimmed and lowercased once, and each haystack entry is lowercased before
        // the contains check.
        val needle = term.trim().lowercase()
        if (needle.isEmpty()) return true
        val hay = buildList<String?> {
            add(q.text)
            add(q.decision?.a)
            q.options.forEach { add(it.t) }
            q.comments.forEach { add(it.t) }
        }
        // A missing decision answer is matched as empty text.
        return hay.any { (it ?: "").lowercase().contains(needle) }
    }

    // --- date helpers ---------------------------------------------------------

    // Parses the yyyy-mm-dd at the start of s; null if it doesn't parse.
    fun day(s: String): LocalDate? = runCatching { LocalDate.parse(s.take(10)) }.getOrNull()

    // Whole days from today to the date in s (0 = today); null if it doesn't parse.
    fun daysTo(s: String, today: LocalDate = LocalDate.now()): Long? =
        day(s)?.let { ChronoUnit.DAYS.between(today, it) }

    // --- timestamps -----------------------------------------------------------

    // Parses a timestamp and returns its date in the system time zone; a timestamp without
    // an offset is taken as UTC. Null if it doesn't parse.
    fun localDay(w: String): LocalDate? {
        return runCatching {
            // A space separator becomes T, so "yyyy-mm-dd hh:mm:ss" parses as ISO local date-time.
            var s = w.trim().replace(' ', 'T')
            // Text ending in Z or a ±hh:mm offset is a real instant; anything else is read as a
            // UTC wall-clock time.
            if (!s.endsWith("Z") && !Regex("[+-]\\d\\d:\\d\\d$").containsMatchIn(s)) {
                // no zone -> UTC
                LocalDateTime.parse(s).atOffset(ZoneOffset.UTC)
                    .atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
            } else {
                // A UTC offset is rewritten to Z, the suffix Instant.parse accepts on every Java
                // version; any other offset is passed through as is.
                s = s.replace(Regex("\\+00:00$"), "Z")
                Instant.parse(s).atZone(ZoneId.systemDefault()).toLocalDate()
            }
        }.getOrNull()
    }

    // Formats a date like "Tue, Apr 28"; empty for null.
    fun fmtD(d: LocalDate?): String =
        d?.format(DateTimeFormatter.ofPattern("EEE, MMM d", UsDate.LOCALE)) ?: ""

    // --- leading line (null when no option has votes) ------------------------

    fun leadLine(q: Q): String? {
        val lead = leader(q) ?: return null
        val total = votes(q)
        // Example: counts 3, 3, 1 give "Leading: <text> with 3 of 7 votes (tied)".
        return "Leading: ${lead.t} with ${lead.n} of $total ${plural(total, "vote")}" +
            if (tied(q)) " (tied)" else ""
    }

    // --- history line ---------------------------------------------------------

    // name: id(nullable) -> display name. t may pack two parts as "a\u0000b".
    fun histLine(e: Hist, name: (Long?) -> String): String {
        // Without a NUL, split gives one part and b is empty.
        val parts = e.t.split(NUL)
        val a = parts.getOrElse(0) { "" }
        val b = parts.getOrElse(1) { "" }
        val who = name(e.u)
        // For "changed" and "option_renamed", a is the new text and b the old.
        return when (e.k) {
            "asked" -> "$who asked"
            "changed" -> "Changed from \u201C$b\u201D to \u201C$a\u201D"
            "talking" -> "$who started talking it through"
            "edited" -> "$who changed the question"
            "decided" -> "Decided: $a"
            "reopened" -> "$who reopened it" + if (a.isNotEmpty()) " (was \u201C$a\u201D)" else ""
            "open" -> "$who set it back to Open"
            "option" -> "$who added \u201C$a\u201D"
            // t packs "<option text>\u0000<cleared vote count>".
            "option_removed" -> {
                // A missing or non-numeric count reads as 0, which drops the "cleared" suffix.
                val cleared = b.toLongOrNull() ?: 0L
                "$who removed \u201C$a\u201D" +
                    if (cleared > 0) " ($cleared ${plural(cleared, "vote")} cleared)" else ""
            }
            "option_renamed" -> "$who renamed \u201C$b\u201D to \u201C$a\u201D"
            else -> "$who updated it"
        }
    }

    // History display: newest first, only the latest three unless all is set.
    fun histShown(q: Q, all: Boolean): List<Hist> {
        // History is held oldest first; reversing it makes take(3) keep the latest three.
        val rev = q.history.reversed()
        return if (all) rev else rev.take(3)
    }

    // --- summary --------------------------------------------------------------

    fun summary(listName: String, qs: List<Q>, name: (Long?) -> String): String {
        val decided = qs.filter { !isOpen(it) }
        val open = qs.filter { isOpen(it) }
        val l = ArrayList<String>()
        l.add("$listName: decisions")
        l.add("")
        if (decided.isNotEmpty()) {
            l.add("Decided (${decided.size})")
            decided.forEach { q ->
                l.add("\u2713 ${q.text}")
                // A decided question without a decision prints an empty answer, calls name(null),
                // and shows an empty date.
                l.add("   ${q.decision?.a ?: ""} (${name(q.decision?.by)}, ${fmtW(q.decision?.w ?: "")})")
            }
            l.add("")
        }
        if (open.isNotEmpty()) {
            l.add("Still open (${open.size})")
            open.forEach { q ->
                val lead = leader(q)
                l.add("? ${q.text}" + (if (lead != null) " (leading: ${lead.t})" else "") +
                    (if (q.by != null) " (decide by ${fmtD(day(q.by))})" else ""))
            }
        }
        // trim removes the blank line left after the decided block when nothing is open.
        return l.joinToString("\n").trim()
    }

    /**
     * Empty or unparseable timestamps give "".
     */
    fun fmtW(w: String): String = fmtD(localDay(w))

    // --- agenda talk order ---

    // Open subset: not-later first, then by date ascending with no date last; ties keep
    // their order. Decided excluded.
    fun talkOrder(qs: List<Q>): List<Long> =
        qs.filter { isOpen(it) }
            .sortedWith(compareBy<Q> { if (it.later) 1 else 0 }.thenBy { it.by ?: "9" })
            .map { it.id }

    // --- client id: "dq-<millis>-<6 random chars>" ----------------------------

    fun clientId(): String =
        "dq-${System.currentTimeMillis()}-" + (1..6).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")

    /**
     * Example: plural(1, "vote") is "vote"; plural(0, "vote") and plural(2, "vote") are "votes".
     */
    fun plural(n: Long, one: String, many: String = one + "s"): String = if (n == 1L) one else many
}
