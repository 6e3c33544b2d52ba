package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.WhenParser
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.util.HashMap

/**
 * Plan pure rules: the people on a slot, capacity, my state, the "who" summary, the 7-day
 * rota body, and the history feed, kept apart from the UI so they can be tested on their own.
 */
object PlanRules {

    val WD = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /** History verb per action, `{var}` filled from the event's detail. */
    val EV: Map<String, String> = mapOf(
        "created" to "added it", "assigned" to "asked {to} to do it",
        "unassigned" to "took {to} off it", "claimed" to "took it",
        "accepted" to "accepted", "declined" to "declined", "dropped" to "dropped it",
        "swap_requested" to "asked for a swap on {date}", "swap_approved" to "took {date} from {from}",
        "swap_declined" to "couldn't swap {date}", "swap_canceled" to "canceled a swap request",
        "gave_up" to "gave up {date}", "took_day" to "took {date}",
        "dated" to "moved the date to {now}", "sectioned" to "moved it to {now}",
        "reminded" to "Reminder sent to {to}", "done" to "finished it", "undone" to "unticked it",
        "deleted" to "deleted it", "restored" to "restored it", "purged" to "deleted it forever",
        "need_changed" to "needs {need} people now", "rota_changed" to "changed the rota",
        "started" to "started it (finish by {target})", "extended" to "moved the finish date to {now}",
        "to_todo" to "put it back to to-do", "finished" to "finished it",
        "moved" to "moved it from {from_list} to {to_list}",
    )

    /**
     * Group 1 is the placeholder name looked up in the detail vars; a name with no value is
     * replaced by an empty string.
     */
    private val VAR = Regex("""\{(\w+)\}""")

    /** The people on this item right now. */
    fun slots(i: Map<String, Any?>): List<Map<String, Any?>> =
        jobjs(i["slots"])

    /** How many people this item needs, at least 1. */
    fun need(i: Map<String, Any?>): Int =
        maxOf(1, long_(i["need"])?.toInt() ?: 1)

    /** My slot, if I'm on this item, matched by user id. */
    fun mine(i: Map<String, Any?>, me: Long?): Map<String, Any?>? =
        slots(i).firstOrNull { long_(it["user_id"]) == me }

    /** True when every needed slot is taken. */
    fun full(i: Map<String, Any?>): Boolean =
        slots(i).size >= need(i)

    /** True when my slot is still pending. */
    fun pendingMine(i: Map<String, Any?>, me: Long?): Boolean =
        mine(i, me)?.get("state") == "pending"

    /**
     * Who is on the slots: the first person's name ("Someone" when unknown), "+ n" when several,
     * "· x of n" when more than one person is needed, null when empty. [names] maps `user_id`
     * to a display name.
     */
    fun summary(i: Map<String, Any?>, names: Map<Long, String>): String? {
        // Example: 3 slots, need 4, first name unknown gives "Someone + 2 · 3 of 4".
        val s = slots(i)
        if (s.isEmpty()) return null
        // A missing or non-numeric user_id falls back to "Someone" below.
        val uid = long_(s[0]["user_id"])
        var out = (uid?.let { names[it] }) ?: "Someone"
        if (s.size != 1) out += " + ${s.size - 1}"
        // This runs even with one person on the item, e.g. "Someone · 1 of 2".
        if (need(i) > 1) out += " · ${s.size} of ${need(i)}"
        return out
    }

    /**
     * The body for the 7-day rota: the sorted days, the trimmed time (null when blank), and
     * the person per day, only for ticked days that have one.
     */
    fun rotaBody(days: Set<Int>, time: String, people: Map<Int, Long>): Map<String, Any?> {
        // Sorting keeps the output order stable whatever the set's iteration order.
        val sorted = days.sorted()
        // Whitespace-only time becomes null in the body.
        val t = time.trim()
        val map = LinkedHashMap<String, Long>()
        // Only ticked days are walked, so people on unticked days are dropped. Keys become strings
        // for the JSON object. Example: days {3,1}, people {1→7, 5→9} gives days [1,3], people
        // {"1":7}.
        for (d in sorted) people[d]?.let { map[d.toString()] = it }
        return J.obj(
            "days" to sorted.toMutableList(),
            "time" to (t.ifEmpty { null }),
            "people" to map,
        )
    }

    /** Readable row title for an action; unknown actions get underscores as spaces and each word capitalized. */
    fun actionLabel(a: String?): String = when (a) {
        "created" -> "Added"; "assigned" -> "Asked"; "unassigned" -> "Taken Off"
        "claimed" -> "Took it"; "accepted" -> "Accepted"; "declined" -> "Declined"
        "dropped" -> "Dropped"; "swap_requested" -> "Asked for a Swap"; "swap_approved" -> "Swap Taken"
        "swap_declined" -> "Swap Declined"; "swap_canceled" -> "Swap Canceled"; "gave_up" -> "Gave Up a Day"
        "took_day" -> "Took a Day"; "sectioned" -> "Moved Section"; "moved" -> "Moved"
        "dated" -> "Date Changed"; "reminded" -> "Reminded";
        "done" -> "Done"; "undone" -> "Not Done"; "deleted" -> "Deleted"; "restored" -> "Restored"
        "need_changed" -> "People Needed Changed"; "rota_changed" -> "Rota Changed"
        "started" -> "Started"; "finished" -> "Finished"; "extended" -> "Pushed Back"
        else -> (a ?: "").replace('_', ' ').split(' ').joinToString(" ") {
            // Empty pieces from doubled underscores stay empty, so "foo__bar" becomes "Foo  Bar";
            // null gives "".
            if (it.isEmpty()) it else it[0].uppercase() + it.substring(1)
        }
    }

    /**
     * [histLine] — the history tab's feed line as a byline and one plain string: the action's
     * verb with `{var}`s filled from the detail, and the reason appended in quotes.
     */
    fun histLine(e: Map<String, Any?>): Pair<String?, String> {
        val d = o(e["detail"]) ?: J.obj()
        val vars = HashMap<String, String>()
        for ((k, v) in d) {
            // Nulls, maps and lists are skipped so nested structures are never spliced into the
            // text.
            if (v == null || v is Map<*, *> || v is List<*>) continue
            // Whole numbers read as doubles lose ".0": 3.0 gives "needs 3 people now", while 3.5
            // stays "3.5".
            var s = v.toString(); if (v is Number && s.endsWith(".0")) s = s.dropLast(2); vars[k] = s
        }
        // These three keys are set after the loop, so they override any same-named raw detail
        // entry. A list of names is joined with ", " and its nulls are dropped.
        vars["to"] = when (val t = d["to_name"]) { null -> ""; is List<*> -> t.filterNotNull().joinToString(", "); else -> t.toString() }
        vars["from"] = d["from_name"]?.toString() ?: ""
        // A missing value reads as "none", e.g. "moved the date to none".
        vars["now"] = d["now"]?.toString() ?: "none"
        val action = s(e["action"]).orEmpty()
        // An unknown action is shown as its raw name.
        var out = EV[action] ?: action
        out = VAR.replace(out) { m -> vars[m.groupValues[1]] ?: "" }
        val reason = d["reason"]?.toString()
        // Example: "declined" with reason busy gives `declined ("busy")`.
        if (!reason.isNullOrEmpty()) out += " (\"$reason\")"
        // A reminder has no byline; other actions show the actor, or "obbetro" when there is none.
        val byline: String? = if (action == "reminded") null else (e["actor"]?.toString() ?: "obbetro")
        return byline to out
    }

    /**
     * `histWhen` — formats a history timestamp as "day, Mon D, time", adding the year when it
     * differs from [now]'s year in [zone]. Empty when [at] is blank or can't be parsed.
     */
    fun histWhen(at: String?, zone: java.time.ZoneId = java.time.ZoneId.systemDefault(),
                 now: java.time.Instant = java.time.Instant.now()): String {
        if (at.isNullOrBlank()) return ""
        // Strict ISO instant first. The fallback takes a space-separated timestamp with no offset
        // (an optional trailing Z) and reads it as UTC.
        val inst = runCatching { java.time.Instant.parse(at) }.getOrNull()
            ?: runCatching {
                java.time.LocalDateTime.parse(at.replace(' ', 'T').removeSuffix("Z"))
                    .toInstant(java.time.ZoneOffset.UTC)
            }.getOrNull() ?: return ""
        val x = inst.atZone(zone)
        // The year is compared in the same zone the timestamp is shown in.
        val pat = if (x.year != now.atZone(zone).year)
            "EEE, MMM d, yyyy, ${WhenParser.hm}"
        else "EEE, MMM d, ${WhenParser.hm}"
        // Locale.US keeps weekday and month names in English on every device.
        return x.format(java.time.format.DateTimeFormatter.ofPattern(pat, java.util.Locale.US))
    }

    /** `histErr` — message for a failed history load, by HTTP status (null means no connection). */
    fun histErr(status: Int?): String =
        when { status == null -> "History needs a connection."; status == 403 -> "Only the people on this task can see its history."; else -> "Couldn't load the history." }
}
