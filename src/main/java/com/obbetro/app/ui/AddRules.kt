package com.obbetro.app.ui

/**
 * Rules for the add sheet: pure gates and the counter-item body ([counter]/[countOK]).
 * A counter is a plain to-do list task, not on a shopping list and not a routine.
 */
object AddRules {
    const val COUNT = "Count It"
    const val COUNT_HINT = "Tick it as many times as you like, it keeps a number"
    const val TIME = "Time, Repeat, Reminder…"
    const val SAVING = "Saving…"

    /** Count-it is offered only on a to-do list that can't shop and isn't a routine. */
    fun countOK(list: Map<String, Any?>?): Boolean =
        list?.get("kind") == "todo" && !canShop(list) && !Reorder.routine(list)

    /** The options label: lists that allow Count-it mention the counter option, others don't. */
    fun moreLabel(countOK: Boolean): String =
        if (countOK) "Add options: time, repeat, reminder, Count it" else "New task with time or repeat"

    /** The body for a counter item: counter on, due date and due time removed. */
    fun counter(body: MutableMap<String, Any?>): MutableMap<String, Any?> = body.apply {
        // This mutates and returns the same map. A counter carries no due date or time, so both
        // keys are stripped even if the caller set them.
        put("counter", true)
        remove("due_date"); remove("due_at")
    }
}
