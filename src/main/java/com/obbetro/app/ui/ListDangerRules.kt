/*
 * Holds the fixed text for the list-deletion dialogs and picks the paragraph that says what a
 * deletion removes, based on the list's kind.
 */
package com.obbetro.app.ui

object ListDangerRules {
    const val DELETE_TITLE = "Delete List Forever?"
    const val UNDERSTAND   = "I understand this can't be undone"
    const val TICK_FIRST   = "Tick the box to confirm"

    /**
     * The match is exact and case-sensitive, so "Crew", null or an unlisted kind falls through to
     * the else text about tasks and members. Every branch ends with the same 5-second undo
     * sentence.
     */
    fun what(kind: String?) = when (kind) {
        "vacation"  -> "All of its trips and flights are removed. You get 5 seconds to undo, then it's gone for good."
        "binder"    -> "All of its folders, pages and layouts are removed. You get 5 seconds to undo, then it's gone for good."
        "shifts"    -> "All of its shifts, shift types and reminders are removed. You get 5 seconds to undo, then it's gone for good."
        "crew"      -> "All of its jobs, workers and pay records are removed: days worked, rates, advances, bonuses, deductions, materials, payments and its history. You get 5 seconds to undo, then it's gone for good."
        "decision"  -> "All of its questions, answers and comments are removed. You get 5 seconds to undo, then it's gone for good."
        else        -> "All of its tasks, sections, repeats and responsibilities, reminders, members and email digest subscriptions are removed. You get 5 seconds to undo, then it's gone for good."
    }
    /**
     * The name is inserted as-is inside double quotes, so "Groceries" yields "\"Groceries\" will
     * be hidden for everyone…".
     */
    fun archiveBody(name: String) =
        "\"$name\" will be hidden for everyone. You can bring it back from Archived on the home screen."
}
