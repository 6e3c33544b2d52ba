/*
 * Turns invitation maps, notification timestamps and changelog JSON into display strings and
 * entries for the bell, invitation and changelog screens, and also holds the guide catalogue and
 * the sign-out warning text. The invitation helpers all read keys of one invite map (list,
 * inviter, household, expires_at) and pick list wording or group wording by whether a list map is
 * present. Changelog text goes through parseLog into entries, which drops rows without a usable v
 * and sorts newest first; pickLog compares up to three sources by their newest version. isoMs is
 * the shared time parser, also used for the bell screen's row labels. Nothing here holds state;
 * KINDS is a fixed list.
 */
package com.obbetro.app.ui

import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BellRules {

    const val SHOW = 10

    /**
     * The dialog's headline:
     *   list invite       -> inviter + " Invited You to \"" list name "\""
     *   group-only invite -> inviter + " Wants to Share Lists with You"
     */
    fun invTitle(i: Map<String, Any?>): String {
        // A map under list marks a list invite; without one the group wording is used.
        val list = o(i["list"])
        val who = s(i["inviter"]) ?: ""
        return if (list != null) {
            "$who Invited You to \"${list["name"]}\""
        } else {
            "$who Wants to Share Lists with You"
        }
    }

    /** The household pane: "From X" or "From X · Y". Blank household -> no suffix. */
    fun invFrom(i: Map<String, Any?>): String {
        val inviter = s(i["inviter"]) ?: ""
        // A blank household counts as absent, so the text never ends in a dangling " · ".
        val house = s(i["household"])?.takeIf { it.isNotBlank() }
        return "From $inviter" + (if (house != null) " · $house" else "")
    }

    /** The list name, else the group name, else "Their Group". */
    fun invHead(i: Map<String, Any?>): String {
        val list = o(i["list"])
        // The list name wins when it is non-null; a list whose name is null falls through to a
        // non-blank household, then to "Their Group".
        return list?.get("name")?.toString()
            ?: s(i["household"])?.takeIf { it.isNotBlank() }
            ?: "Their Group"
    }

    /** The sentence under the heading. */
    fun invExplain(i: Map<String, Any?>): String =
        if (o(i["list"]) != null) {
            "Accept to open the list and plan it together. You can leave it any time."
        } else {
            val inviter = s(i["inviter"]) ?: ""
            "Accept to see ${inviter}'s group as a space you can switch to. Your own lists stay yours."
        }

    /** The expiry line, or null when there is no expiry. */
    fun invExpires(i: Map<String, Any?>): String? {
        // A missing or unparseable expires_at hides the line. SimpleDateFormat formats in the
        // device's default time zone, and Locale.US keeps the month abbreviation in English
        // whatever the device language.
        val at = isoMs(i["expires_at"]) ?: return null
        return "This invitation expires " +
            SimpleDateFormat("MMM d", Locale.US).format(Date(at)) + "."
    }

    /** The toast after a successful Accept. */
    fun acceptToast(i: Map<String, Any?>, listId: Long?): String {
        val list = o(i["list"])
        // The list wording needs both a returned listId and a list in the invite; if either is
        // missing, the group wording is used.
        return if (listId != null && list != null) {
            "You're in \"${list["name"]}\""
        } else {
            val inviter = s(i["inviter"]) ?: ""
            "Connected with $inviter"
        }
    }

    /** The toast after Decline. */
    fun declineToast(i: Map<String, Any?>): String {
        val inviter = s(i["inviter"]) ?: ""
        return "Declined. $inviter will see you said no."
    }

    /**
     * Parses an ISO timestamp or a unix number (seconds or millis) to epoch millis.
     * A date-time without 'T' or 'Z' is read as UTC.
     */
    fun isoMs(v: Any?): Long? = when (v) {
        is Number -> v.toLong().let { n -> if (n < 100_000_000_000L) n * 1000 else n }
        is String -> v.takeIf { it.isNotBlank() }?.let {
            // A string with neither a T nor a trailing Z has its space turned into T and gets Z
            // appended, so "2024-03-05 14:30:00" becomes "2024-03-05T14:30:00Z". A string that
            // already contains T goes through unchanged. A blank string gives null. For numbers,
            // anything below 100_000_000_000 is taken as seconds, so 1_700_000_000 becomes
            // 1_700_000_000_000 ms, and a value that is already in millis stays as it is.
            Offline.parseIsoMs(
                if (it.contains('T') || it.endsWith("Z")) it else it.replace(' ', 'T') + "Z"
            )
        }
        else -> null
    }

    /** The menu badge. Invitations count too. null under one. */
    fun badge(unread: Int, invites: Int): String? {
        // Unread notifications and invitations are summed, e.g. 95 + 7 = 102, which shows as
        // "99+"; a sum of 0 or less gives null, so no badge is shown.
        val n = unread + invites
        if (n <= 0) return null
        return if (n > 99) "99+" else "$n"
    }

    /**
     * One changelog row. v is the number that orders rows, date is the raw string (empty when
     * absent), and lines are the bullet texts, each converted to a string.
     */
    class Entry(
        val v: Long,
        val date: String,
        val lines: List<String>,
        // the release that shipped this row, from the server's app stamp; null when absent
        val app: String? = null,
    )

    /** The app version tag for a row, or null. */
    fun appTag(e: Entry): String? = e.app?.let { "Android $it" }

    /** Parses a changelog JSON array, newest first. */
    fun parseLog(json: String?): List<Entry> {
        // A parse failure becomes null, which entries turns into an empty list instead of
        // throwing.
        val root = runCatching { J.parse(json) }.getOrNull()
        return entries(a(root))
    }

    /** Parses the changelog array. */
    private fun entries(arr: List<Any?>?): List<Entry> {
        arr ?: return emptyList()
        // Rows are filtered one by one, so a row that is not an object or has no numeric v is
        // dropped without losing the rest. The descending sort on v makes first() the newest row,
        // which pickLog relies on.
        return arr.mapNotNull { o(it) }
            .mapNotNull { m ->
                val v = long_(m["v"]) ?: return@mapNotNull null
                Entry(
                    v = v,
                    date = s(m["date"]) ?: "",
                    lines = a(m["lines"])?.map { "$it" } ?: emptyList(),
                    // a missing or blank stamp stays null
                    app = s(m["app"])?.takeIf { it.isNotBlank() },
                )
            }
            .sortedByDescending { it.v }
    }

    /** The body's changelog as JSON, or null when it has no entries. */
    fun apiLog(body: Map<String, Any?>?): String? {
        // Only rows that parse decide whether to return anything, but the returned JSON is the
        // original array re-serialised, unparseable rows included. An array with no usable rows
        // gives null.
        val arr = a(body?.get("changelog")) ?: return null
        return if (entries(arr).isEmpty()) null else J.str(arr)
    }

    /**
     * The three sources can each lag. Take the newest by version, not by
     * whichever existed.
     */
    fun pickLog(live: String?, cached: String?, asset: String?): List<Entry> =
        listOf(live, cached, asset)
            .map { parseLog(it) }
            .filter { it.isNotEmpty() }
            .maxByOrNull { it.first().v } ?: emptyList()

    /** "MMM d, yyyy" from YYYY-MM-DD. */
    fun fmtDate(d: String): String = try {
        // With both formatters in Locale.US, "2024-03-05" becomes "Mar 5, 2024".
        SimpleDateFormat("MMM d, yyyy", Locale.US)
            .format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(d)!!)
    } catch (_: Throwable) {
        // Any failure, such as a string that is not a date, returns the input unchanged, so the
        // caller always gets something to show.
        d
    }

    // --- the on-screen guides -----------------------------------------------

    class Kind(
        val key: String,
        val name: String,
        val icon: String,
        /** adult-only tools, hidden from children without permission */
        val adult: Boolean,
        val how: List<Pair<String, String>>,
    )

    /**
     * The guide catalogue, in display order. Each how pair is an icon key and its sentence.
     * Exactly two guides, crew and shifts, are marked adult.
     */
    val KINDS: List<Kind> = listOf(
        Kind(
            "todo", "To-do", "tick", adult = false, how = listOf(
                "tick" to "Tick tasks off whenever they're done.",
                "grip" to "Drag the grip to put tasks in your own order, and group them into days or sections.",
                "next" to "Tap the arrow to move a task to the next day. Swipe a task left for Next Day and Delete; swipe all the way to delete it.",
                "bell" to "Add a date and time to get a reminder. Big tasks can have steps and an estimated time.",
                "today" to "Everything due today also shows up in Today.",
            )
        ),
        Kind(
            "grocery", "Grocery", "cart", adult = false, how = listOf(
                "plus" to "Anyone on the list can add or change items, anytime.",
                "cart" to "At the store, tap Start shopping. That unlocks the boxes so you can tick things off.",
                "bell" to "Everyone on the list hears that you started shopping, so they can add last-minute items.",
                "stop" to "Tap Stop shopping when you're done.",
            )
        ),
        Kind(
            "binder", "Binder", "folder", adult = false, how = listOf(
                "folder" to "You name every folder and page. Folders go as deep as you like, each level indented like Windows.",
                "plus" to "A page has a Name, Notes and up to 10 custom fields you name yourself: Text, Hidden or Date.",
                "tick" to "Every field has a Copy button. Save as Layout keeps a page's fields for the next + Page.",
                "lock" to "Hidden fields are masked on screen only. Passwords and PINs belong in the Vault.",
            )
        ),
        Kind(
            "vacation", "Travelogue & Memories", "plane", adult = false, how = listOf(
                "plane" to "Each trip is a country with the day you arrived and the day you left. Both days count: Nov 21 to Dec 1 is 11 days.",
                "today" to "Visit numbers work themselves out: 4th this year, 11th overall. Old trips can be just a month and year.",
                "plus" to "Add flights as legs (Outbound and Return) with the connection time between them. The price sits on the booking, so it counts once.",
                "crew" to "Who Went is names only. Nobody is invited or told, and they can't see the list.",
                "tick" to "Totals shows trips, days abroad, countries, flights and money per year and for all time, each currency on its own.",
            )
        ),
        Kind(
            "decision", "Decisions", "scale", adult = false, how = listOf(
                "plus" to "Ask a question, then add the options. Everyone gets one vote and can tap again to take it back.",
                "crew" to "Pick who it Needs Answer from and a Decide by date. Comments keep the talk in one place.",
                "tick" to "Tap ✓ Decided and write what you decided. It moves to Decided and stays on the list with its answer.",
                "repeat" to "Talk it Through walks the open questions one by one. Share Summary sends the answers.",
            )
        ),
        Kind(
            "chores", "Responsibilities", "repeat", adult = false, how = listOf(
                "repeat" to "Each job repeats on the days you pick.",
                "tick" to "Tick it off for today. It comes back fresh next time.",
                "eye" to "Parents can see what's done at a glance.",
                "star" to "Kids earn a star for every job they finish.",
            )
        ),
        Kind(
            "crew", "Crew pay", "crew", adult = true, how = listOf(
                "crew" to "Add your workers with their day rate. A raise counts from the date you pick.",
                "today" to "Make a job, then tap each day in the week grid: Full, ½, off.",
                "plus" to "Add advances, bonuses and deductions as they happen.",
                "tick" to "Mark paid pays the days so far (pay as often as you like) and shows Paid so far and Still to pay. Close job when it is finished. History shows who changed what.",
            )
        ),
        Kind(
            "shifts", "Shifts", "today", adult = true, how = listOf(
                "plus" to "Shift types are your colours: Day, Evening, Night or your own, with times and a break.",
                "today" to "Tap a day, then tap a type. Three taps and the shift is on the calendar.",
                "repeat" to "A rotation fills the calendar for you: pick a pattern, check the preview, and it keeps rolling.",
                "crew" to "Can't work one? Ask to swap with someone on the list. It changes only when they accept.",
                "tick" to "Hours and pay adds up your week or month, and Export puts your shifts in Google or Apple Calendar.",
                "lock" to "Kids see their own pay rate only. Make a kid a Teen in their settings and they set their own rate and overtime; you get a message when they change it.",
            )
        ),
    )

    /** Adults see every guide; a child sees only those the adult allows. */
    fun helpKinds(user: Map<String, Any?>?): List<Kind> {
        // A null user is not treated as a child, so it sees every guide. A child loses the adult
        // guides unless can_manage_own_work is truthy, and non-adult guides are never filtered.
        val isChild = user?.get("kind") == "child"
        return KINDS.filter { !(it.adult && isChild && !truthy(user?.get("can_manage_own_work"))) }
    }

    /**
     * Uppercases each lowercase letter that starts a word: "Crew pay" gives "How Crew Pay Lists
     * Work", and "To-do" gives "How To-Do Lists Work" because the hyphen is a word boundary.
     */
    fun howTitle(k: Kind): String =
        "How " + k.name.replace(Regex("\\b[a-z]")) { it.value.uppercase() } + " Lists Work"

    // --- leaving unsynced work (sign-out guard) -----------------------------

    fun signOutText(n: Int): String =
        "$n change${if (n == 1) "" else "s"} you made offline ha${if (n == 1) "s" else "ve"}n't synced yet. " +
            "Signing out deletes ${if (n == 1) "it" else "them"} from this device."
}
