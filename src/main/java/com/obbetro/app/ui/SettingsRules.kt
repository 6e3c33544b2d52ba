package com.obbetro.app.ui

import com.obbetro.shared.Themes
import com.obbetro.shared.s
import com.obbetro.shared.truthy

// =====================================================================
// = Pure setting helpers =
// =====================================================================
object SettingsRules {
    /** Groups open by default. */
    val DEFAULT_OPEN = setOf("name", "look", "notif")

    /** Suggested voice phrases. */
    val VOICE_SUGGEST = listOf("Add task", "To-do", "My list", "Tick list", "Jot it")

    /**
     * Each entry is (key, label, description), and celebLabel matches on the key.
     */
    val CELEBS = listOf(
        Triple("adult", "Adult", "One confetti burst, soft chime"),
        Triple("kid", "Kid", "Stars, fanfare, cheers"),
        Triple("off", "Off", "No celebrations"),
    )

    fun defaultOpen(key: String): Boolean = key in DEFAULT_OPEN

    /** Default-currency pick. Returns (newExtras, toast). */
    fun currencyPick(saved: String?, main: String, extra: List<String>, c: String): Pair<List<String>, String> {
        // When a currency was saved, the old main moves into the extras. For example, with saved
        // set, main USD, extra [EUR, GBP] and c EUR, the result is [GBP, USD].
        val ext = extra.filter { it != c }.let { if (saved != null) it + listOf(main) else it }
        val toast = "Default currency $c" + if (saved != null) " · $main kept in Other currencies" else ""
        // distinct keeps first occurrences, so main is not duplicated if it is already listed.
        return ext.distinct() to toast
    }

    /** Sign-out confirm text for [n] offline changes not yet synced. */
    fun signOutBody(n: Int): String =
        "$n change" + (if (n == 1) "" else "s") + " you made offline " +
            (if (n == 1) "hasn't" else "haven't") + " synced yet. Signing out deletes " +
            (if (n == 1) "it" else "them") + " from this device."

    /** Phrase check: must not contain the app's name. */
    fun phraseOk(s: String): Boolean = !Regex("exampleapp|example app", RegexOption.IGNORE_CASE).containsMatchIn(s)

    /**
     * Null or unknown keys fall back to Adult.
     */
    fun celebLabel(k: String?): String = CELEBS.firstOrNull { it.first == k }?.second ?: "Adult"

    fun themeLabel(k: String?): String =
        if (k == null || k == "system") "Auto" else Themes.label(k)

    /** Theme keys for the picker; with [kid], "system" first, then kid themes, then the rest. */
    fun themeKeys(kid: Boolean): List<String> =
        if (!kid) Themes.KEYS
        else listOf("system") + Themes.ORDER.filter { Themes.tokens(it, null).kid } +
            Themes.ORDER.filter { !Themes.tokens(it, null).kid }

    /** Save toast: an explicit "_msg" wins (and is removed), else derived from the touched fields. */
    fun saveMsg(b: MutableMap<String, Any>): String {
        // Removing it changes the caller's map, so _msg does not stay in the body.
        b.remove("_msg")?.let { return it.toString() }
        // The first matching key wins, so a body with both sounds and celebrate yields the sounds
        // toast.
        return when {
            "sounds" in b -> if (truthy(b["sounds"])) "Sounds on" else "Sounds off"
            "celebrate" in b -> "Celebrations: " + celebLabel(s(b["celebrate"]))
            "voice_phrase" in b -> "Voice phrase saved"
            "default_list_id" in b -> "Default list saved"
            "quiet_start" in b || "quiet_end" in b -> "Quiet hours saved"
            else -> "Saved"
        }
    }

    /** Hide/restore home-tile toast. */
    fun hideToast(name: String, hidden: Boolean): String =
        if (hidden) "\"$name\" is hidden from your home. It still works everywhere else."
        else "\"$name\" is back on your home"
}
