package com.obbetro.app.ui

import com.obbetro.shared.a

/** Rules for the list header: sharing and renaming. */
object ListHeadRules {
    /** True when the list has more than one member. */
    fun shared(l: Map<String, Any?>?): Boolean {
        // A missing or non-array members value counts as zero, so the list is not shared.
        return (a(l?.get("members"))?.size ?: 0) > 1
    }

    /** The trimmed new name (at most 60 chars) if it should be applied,
     *  else null. */
    fun renameTo(typed: String, old: String?): String? {
        // Trimmed before the 60-char cut. Blank input, or a name equal to the old one, gives null.
        val n = typed.trim().take(60)
        return if (n.isNotEmpty() && n != old) n else null
    }
}
