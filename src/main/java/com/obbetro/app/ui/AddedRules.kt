package com.obbetro.app.ui

/** Which "added" notification settings a list's body carries, and the help
 *  texts shown beside those switches. */
object AddedRules {
    /** Help text for the personal notification switch. */
    const val NL_HELP =
        "A phone notification when someone else adds to this list."

    /** Help text for the switch that turns the notification on for everyone
     *  the list is shared with. */
    const val NL_ALL_HELP =
        "Everyone you share it with starts with it on, now and later. " +
            "Each person can turn their own off."

    /** List kinds whose body never carries any `added_push` setting. */
    val NO_ADDED = setOf("binder", "vacation", "decision", "shifts", "crew")

    /** The settings to send with a list: nothing for kinds in [NO_ADDED],
     *  `added_push_default` when the owner turns it on for everyone,
     *  `added_push` when only the caller turns it on, otherwise nothing. */
    fun body(kind: String, ownList: Boolean, mine: Boolean, all: Boolean): Map<String, Any?> = when {
        // Checked first, so these kinds send nothing even with both switches on.
        kind in NO_ADDED -> emptyMap()
        // Only the owner's all switch counts; a non-owner falls through to mine. The default
        // replaces added_push rather than joining it.
        all && ownList -> mapOf("added_push_default" to true)
        mine -> mapOf("added_push" to true)
        else -> emptyMap()
    }
}
