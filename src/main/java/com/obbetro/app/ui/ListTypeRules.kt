package com.obbetro.app.ui

/** Pure type-editor logic. */
object ListTypeRules {

    /**
     * Joining two literals with + still yields a compile-time constant, so const val is allowed.
     */
    const val INTRO = "Make your own kinds of list, like Packing or Work " +
        "orders, and pick what they can do."

    const val EMPTY = "No custom types yet."

    /** Feature tiles in 4 groups: [group, id, label, desc]. */
    val FEATS: List<List<String>> = listOf(
        listOf("Organize", "sections", "Sections", "Group items under headings (aisles, days, rooms)."),
        listOf("Organize", "qty", "Quantities", "\"Milk x2\" on an item."),
        listOf("Organize", "steps", "Steps Inside an Item", "A small checklist inside each item."),
        listOf("Organize", "links", "Links", "Named buttons that open a website (Amazon, Walmart)."),
        listOf("When", "due", "Due Dates and Reminders", "Pick a day and time; get a reminder."),
        listOf("When", "repeat", "Repeats", "Comes back daily, weekly or monthly after it is ticked."),
        listOf("People", "assign", "Assign to Someone", "Shows who is doing it."),
        listOf("People", "shop", "Shopping Mode", "Tells everyone you're shopping and locks what is in the cart."),
        listOf("People", "stars", "Stars for Kids", "Kids earn a star for each item they finish."),
        listOf("Finish", "keepdone", "Keep Ticked Items", "Ticked items stay at the bottom instead of clearing."),
    )

    /** The 4 starts the editor offers: id to label. */
    val STARTS: List<Pair<String, String>> = listOf(
        "todo" to "To-Do",
        "grocery" to "Grocery",
        "chores" to "Responsibilities",
        "blank" to "Blank",
    )

    /** Row subline: the feature text plus a usage count. */
    fun rowLine(features: List<String>, lists: Long): String = KindRules.featText(features) +
        if (lists > 0) " · $lists list${if (lists == 1L) "" else "s"}" else ""

    /** Editor info note for an edit: lists using this type stay as plain
     * To-do lists. */
    fun usesNote(lists: Long): String = when {
        // One list reads "1 list uses this type", three read "3 lists use this type"; zero or a
        // negative count falls to the else branch.
        lists > 0 ->
            (if (lists == 1L) "1 list uses" else "$lists lists use") +
                " this type. They stay, as plain To-do lists."
        else -> "No lists use this type."
    }

    /** Delete sheet body. */
    fun delBody(lists: Long): String = when {
        // The same singular and plural split applies, so 2 gives "2 lists use it; they'll stay as
        // plain To-do lists."
        lists > 0 ->
            (if (lists == 1L) "1 list uses" else "$lists lists use") +
                " it; they'll stay as plain To-do lists."
        else -> "No lists use it."
    }
}
