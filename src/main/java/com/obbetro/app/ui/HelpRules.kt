package com.obbetro.app.ui

import com.obbetro.app.Caps
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Per-kind help text, activity verbs and relative times. */
object HelpRules {
    private val TIPS = mapOf(
        "todo" to ("Tick off anytime." to " Drag the grip to reorder, or tap the arrow to move a task to the next day."),
        "grocery" to ("Tick off at the store." to " Add items anytime; tap Start shopping when you get there to unlock the boxes."),
        "binder" to ("Binder." to " Tap + Folder, then + Page."),
        "chores" to ("These come back on their own." to " Tick one off for today; it's back fresh next time."),
        "crew" to ("Crew pay." to " Tap a day in the week grid: Full, half, off."),
        "shifts" to ("Shifts." to " Tap a day, then tap a shift type."),
        "vacation" to ("Travelogue & Memories." to " Tap + Add Trip, pick the country and the days you were there."),
        "decision" to ("Decisions." to " Ask a question, add the options, then tap ✓ Decided when you agree."),
    )

    /** The tip (title, body) for a list: by kind, or built from the
     *  features of a custom list type. */
    fun tip(l: Map<String, Any?>?): Pair<String, String>? {
        if (l == null) return null
        val type = l["type"]
        // Without a type object, the tip comes from the built-in kind table. An unknown or missing
        // kind gives no tip.
        if (o(type) == null) {
            val kind = s(l["kind"])
            val pair = kind?.let { TIPS[it] } ?: return null
            // With the travelogue_v2 capability, the button is named "+ New Trip".
            if (l["kind"] == "vacation" && Caps.has("travelogue_v2"))
                return pair.first to pair.second.replace("+ Add Trip", "+ New Trip")
            return pair
        }
        val feats = a(l["features"])?.map { it.toString() } ?: emptyList()
        // An ellipsis from featText becomes " and more" so the tip reads as a sentence.
        val rest = if (feats.isNotEmpty())
            " It can do: ${KindRules.featText(feats).replace("…", " and more")}" +
                ". Tap ? to see how."
        else " A plain list: add items and tick them off."
        return "Your own list type." to rest
    }

    /** Whether the user's profile marks help entry [key] as seen. */
    fun seen(user: Map<String, Any?>?, key: String): Boolean =
        truthy(o(o(user?.get("help_seen"))?.get("seen"))?.get(key))

    /** Greeting variant: the name of the new list, on its first view,
     *  until the greeting is marked seen. */
    fun greet(user: Map<String, Any?>?, listId: Long?): String? {
        val help = o(user?.get("help_seen")) ?: return null
        val g = o(help["greet"]) ?: return null
        // Once seen.greet is truthy, the greeting stays hidden even if greet data remains.
        if (truthy(o(help["seen"])?.get("greet"))) return null
        val id = long_(g["list_id"])
        // Only the list named in greet.list_id is greeted. A null listId never matches.
        return if (id != null && id == listId) s(g["name"]) else null
    }

    private val ACTION_VERBS = mapOf(
        "claimed" to "has",
        "assigned" to "asked {to} to do",
        "accepted" to "accepted",
        "declined" to "declined",
        "dropped" to "dropped",
        "swap_requested" to "asked for a swap on",
        "swap_approved" to "took a swap on",
        "done" to "finished",
    )

    /** Activity line verb; the item name is shown separately. */
    fun verb(a: Map<String, Any?>): String {
        val act = s(a["action"])
        // Unknown actions show their raw name, and a missing action gives an empty verb.
        val v = act?.let { ACTION_VERBS[it] } ?: act ?: ""
        // Only "assigned" has {to}. A missing recipient reads "someone".
        return v.replace("{to}", s(a["to"]) ?: "someone")
    }

    /** Relative time: minutes, hours, then a short date. */
    fun ago(at: String?, nowMs: Long = System.currentTimeMillis()): String {
        if (at == null) return ""
        // Space-separated timestamps without 'T' are converted to ISO form and read as UTC.
        val iso = if (!at.contains('T') && !at.endsWith("Z")) at.replace(' ', 'T') + "Z" else at
        val t = Offline.parseIsoMs(iso) ?: return ""
        // Rounded to the nearest minute, so future times come out below 1 and read "just now". 90
        // minutes rounds to "2 h ago". From 1440 minutes on, a short date is shown instead.
        val mins = Math.round((nowMs - t) / 60000.0)
        return if (mins < 1) "just now" else if (mins < 60) "$mins min ago"
        else if (mins < 1440) "${Math.round(mins / 60.0)} h ago"
        else Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("MMM d", UsDate.LOCALE))
    }

    /** The key follows the type: custom-typed lists share one key;
     *  tip() formats the features into the body. */
    fun tipKey(l: Map<String, Any?>?): String =
        "tip:" + if (o(l?.get("type")) == null) s(l?.get("kind")) else "type"
}
