package com.obbetro.app

import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy

// Which Lists a voice-added item may land on. Pure (no Android types) so its edge cases are
// unit-testable off-device. Only writable, unlocked, unarchived Lists qualify, skipping the kinds that
// can't be written directly (binders, crew and shift rosters, vacation) and anything shared-in read-only.
object VoiceRules {

    /**
     * Matched against "kind" as exact, case-sensitive strings.
     */
    private val NO_DIRECT = setOf("binder", "crew", "shifts", "vacation")

    /** The list a dictated item lands on, or null when the given List does not qualify. */
    fun target(list: Map<String, Any?>?): Map<String, Any?>? {
        if (list == null) return null
        // A List with no id never qualifies, since the item would have nowhere to go.
        if (list["id"].long_() == null) return null
        if (list["role"].s() == "viewer") return null        // shared-in read-only
        // Compared with false exactly, so a missing "write" key counts as writable.
        if (list["write"] == false) return null              // server read-only flag
        if (list["locked"].truthy()) return null
        if (list["archived"].truthy()) return null
        if (list["kind"].s() in NO_DIRECT) return null       // can't be written directly
        return list
    }

    /** The message once the item has landed; names the List, falling back to a generic label. */
    fun addedMsg(list: Map<String, Any?>): String =
        "Added to ${list["name"]?.toString()?.takeIf { it.isNotBlank() } ?: "This List"}"
}
