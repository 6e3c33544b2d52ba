package com.obbetro.app.ui

import com.obbetro.shared.long_
import com.obbetro.shared.truthy

/**
 * Pure hide-from-suggestions rules: the effective hidden state (a personal
 * override wins over the server flag), who passes into a picker, and the UI copy.
 */
object HidePeopleRules {
    const val TAG = "Hidden from Suggestions"
    const val INTRO = "They don't show when you share a list. They stay on lists they're already on."
    const val NOTE_LINK = "Show Them in Settings"

    /** Effective hidden: a personal override wins, else the server flag. */
    fun isHidden(m: Map<String, Any?>?, over: Map<Long, Boolean> = emptyMap()): Boolean {
        // Same id lookup as pickable: "id" first, then "user_id". With neither, no override can
        // apply.
        val id = long_(m?.get("id")) ?: long_(m?.get("user_id"))
        // An override of false also returns here, so it shows a person the server flags as hidden.
        if (id != null) over[id]?.let { return it }
        // Reached only with no id or no override entry for it. The server's "hidden" flag then
        // decides.
        return m?.get("hidden").truthy()
    }

    /** Not hidden. */
    fun suggestable(m: Map<String, Any?>?, over: Map<Long, Boolean> = emptyMap()): Boolean =
        !isHidden(m, over)

    /** The people a picker shows: a person passes if not hidden OR already in
     *  [keep]. Matches on "id", falling back to "user_id". */
    fun <T : Map<String, Any?>> pickable(
        people: List<T>, keep: Collection<Long> = emptyList(),
        over: Map<Long, Boolean> = emptyMap(),
    ): List<T> {
        // Keeps the input order. It only drops people and never reorders them.
        return people.filter { m ->
            if (suggestable(m, over)) return@filter true
            // A hidden person with no usable id can never pass through [keep].
            val id = long_(m["id"]) ?: long_(m["user_id"])
            id != null && id in keep
        }
    }

    /** The recipient picker: hidden people stay only when already ticked. */
    fun <T : Map<String, Any?>> recipients(people: List<T>, ticked: Collection<Long>): List<T> =
        pickable(people, ticked)

    /** Who can hide at all: adults, or users who manage their own work. */
    fun canHide(user: Map<String, Any?>?): Boolean =
        user?.get("kind") == "adult" || user?.get("can_manage_own_work").truthy()

    /** Hidden AND no role. */
    fun leftOut(hidden: Boolean, role: String?): Boolean = hidden && role.isNullOrEmpty()

    /** The "N hidden not shown" note's count line. */
    fun note(n: Int): String = "$n hidden ${if (n == 1) "person" else "people"} not shown. "

    /** The hide/unhide toast copy. */
    fun hiddenToast(name: String): String = "$name hidden from share suggestions"
    fun unhideToast(name: String): String = "$name is back in your share suggestions"

    /** The header text. */
    fun header(n: Int): String = "Hidden People ($n)"

    /** The row button label ([hidden] = the person's effective state). */
    fun btn(hidden: Boolean): String = if (hidden) "Unhide" else "Hide"
}
