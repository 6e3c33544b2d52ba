package com.obbetro.app.ui

import com.obbetro.shared.long
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/**
 * Pure rules for the bulk select/delete flow in the item editor: which
 * rows can be picked, the Select All label, the delete confirm and the
 * toasts that follow.
 */
object BulkRules {
    data class Plan(
        val ids: List<Long>,
        val reps: Int,
        val ask: Boolean,
        val title: String,
        val body: String,
        val onlyReps: Boolean,
    )

    const val NONE_DATED = "No due dates to remove"
    const val ONLY_REPS = "Repeating tasks are deleted from their own sheet"

    /** Which rows a Select All tap should grab: open rows with a real id;
     *  done rows have nothing to bulk-do. */
    fun pickable(open: List<Map<String, Any?>>): List<Map<String, Any?>> =
        open.filter { !truthy(it["checked"]) && (long(it["id"]) ?: 0L) > 0L }

    /** Select All vs Deselect All. */
    fun allLabel(rows: Int, picked: Int): String =
        if (rows > 0 && picked == rows) "Deselect All" else "Select All"

    /** Split a selection for a bulk delete: repeating tasks are left out
     *  of the ids and only counted, so the confirm totals exclude them and
     *  the body notes how many stay. [Plan.onlyReps] is set when nothing
     *  but repeating tasks was picked. */
    fun plan(picked: List<Map<String, Any?>>): Plan {
        // Any row with a non-null chore_id counts as a repeating task and is only counted, never
        // deleted here.
        val reps = picked.count { it["chore_id"] != null }
        // Rows whose id can't be read as a long are dropped, so n can be lower than picked minus
        // reps.
        val liveIds = picked.filter { it["chore_id"] == null }
            .mapNotNull { long(it["id"]) }
        val n = liveIds.size
        val title = "Delete $n Item${if (n == 1) "" else "s"}?"
        var body = "Delete $n item${if (n == 1) "" else "s"}? You can Undo right after."
        if (reps > 0) body += if (reps == 1)
            " 1 repeating task stays: delete it from its own sheet."
        else " $reps repeating tasks stay: delete those from their own sheet."
        // Confirm is asked for more than one item or when any repeating task was left out; one
        // plain item, or an empty pick, goes through without asking.
        return Plan(liveIds, reps, n > 1 || reps > 0, title, body,
            onlyReps = n == 0 && reps > 0)
    }

    /** Ids to clear when bulk Remove Date is confirmed: the live open
     *  rows that have a due date or a due time. */
    fun dated(picked: List<Map<String, Any?>>): List<Long> =
        picked
            .filter {
                // Same repeating-task rule as plan, and done rows are skipped even when picked.
                it["chore_id"] == null && !truthy(it["checked"]) &&
                    (s(it["due_date"]) != null || s(it["due_at"]) != null)
            }
            .mapNotNull { long(it["id"]) }

    /** Toast after due dates were removed. */
    fun undatedMsg(n: Long): String =
        if (n == 1L) "Removed the due date from 1 item" else "Removed due dates from $n items"

    /**
     * Only exactly 1 is singular; 0 reads "Deleted 0 items".
     */
    fun deletedMsg(n: Long): String = "Deleted $n item${if (n == 1L) "" else "s"}"

    fun restoredMsg(n: Int, list: String): String =
        "Restored $n item${if (n == 1) "" else "s"} to $list"

    /**
     * "bd", then epoch millis, then 6 random chars from a-z0-9; ids made in the same millisecond
     * differ only in that suffix.
     */
    fun clientId(): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        return "bd${System.currentTimeMillis()}" +
            (1..6).map { chars.random() }.joinToString("")
    }
}
