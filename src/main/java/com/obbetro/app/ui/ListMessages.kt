package com.obbetro.app.ui

import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/**
 * ListMessages — pure copy, formatting and grouping rules for the list
 * management screens, so the Compose layer holds no copy of its own.
 */
object ListMessages {

    const val NO_TYPES = "No custom types yet."
    const val EMPTY = "No lists yet. Make your first one!"
    const val HIDE_MSG = "Hidden from your home. Show it again in Settings › Your Lists."
    const val ARCHIVE_MSG = "List archived. Find it under Archived on the home screen."

    /** What the snapshots screen keeps, and for how long. */
    fun snapExplain(days: Long): String =
        "Deleted lists and each list's past versions are kept for $days days. Restore one to bring it back."

    /** A size in bytes as "512 B", "12 KB" or "3.4 MB". */
    fun snapSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> String.format(java.util.Locale.US, "%.1f MB", bytes / 1048576.0)
    }

    /** One deleted entry's line: kind · items · from which list · by whom · when · size. */
    fun snapLine(kind: String?, items: Long, listName: String?, by: String?, at: String, size: String?): String =
        listOfNotNull(kind?.replaceFirstChar { it.uppercase() }, "$items item" + (if (items == 1L) "" else "s"),
            listName?.let { "from $it" }, by?.let { "by $it" }, at.ifEmpty { null }, size).joinToString(" · ")

    /** Row sizes for a 3-column grid of n cells: rows of 3, last row = the remainder. */
    fun rows(n: Int): List<Int> = (0 until n).chunked(3).map { it.size }

    /** Home lists screen bottom padding in dp. */
    const val HOME_BOTTOM_PAD = 88

    const val TAIL_PULL = 8

    const val SWIPE_TIP_PREF = "tip:swipe"

    fun swipeTip(kid: Boolean): String =
        if (kid) "Left to hide it, or clear its done items."
        else "Left for Hide, Lock, Clear Done, Delete · Right for Share, Archive."

    const val FOOTER_GAP = 8
    /**
     * Every heading pinGroup can return appears here, in display order.
     */
    val PIN_GROUPS = listOf("Tasks", "Always Buy", "Lists", "Sections", "Notes & Links", "Crew Jobs", "Vault", "Other")

    const val SNAP_PICK = "Pick a list to see it as it was at any hour."
    const val SNAP_NONE = "No lists you manage."
    const val SNAP_BACK = "Go back in time"
    const val SNAP_RECENT = "Recently deleted"

    const val PINNED_INTRO = "Pinned things sit at the top of home and of their list. Ticking a pinned task unpins it."
    const val PINNED_EMPTY = "Nothing pinned. Open a task, list or note and tap Pin to keep it here."

    const val ARCHIVED_INTRO = "Archived lists are hidden from home for everyone. Restore one to bring it back, or delete it forever."
    const val BACK_HOME = "Back on your home"
    const val FOOTER = "DESIGNED BY JORDAN · ACME LABS"
    const val LINK_PAD_V = 8

    /** Clear Done confirm title and body. */
    fun clearTitle(n: Long): String = "Clear $n Done ${if (n == 1L) "Item" else "Items"}?"
    fun clearBody(n: Long, name: String): String =
        "Clear $n done ${if (n == 1L) "item" else "items"} from “$name”? Repeating tasks stay."

    fun cleared(n: Int): String = "$n done ${if (n == 1) "item" else "items"} cleared"

    /** The tile swipe actions: left-side actions first, right-side actions second. */
    fun tileActs(l: Map<String, Any?>, kind: String?, away: Boolean): Pair<List<String>, List<String>> {
        // A child never gets delete, share or archive, and never gets lock, because lock requires
        // kind "adult". This matches the child wording in swipeTip.
        val kid = kind == "child"
        val canManage = truthy(l["can_manage"]) && !kid && !away
        val danger = buildList<String> {
            add("hide")
            // Adult lock-away, not offered for crew or shifts lists.
            if (kind == "adult" && l["kind"] != "crew" && l["kind"] != "shifts") add("lock")
            // A missing or unreadable done count is treated as 0, so Clear is offered only when at
            // least one item is done.
            if ((long_(l["done"]) ?: 0L) > 0) add("clear")
            if (canManage) add("delete")
        }
        // Share and archive need the same manage right as delete, so the right side is empty
        // whenever delete is absent.
        val plus = if (canManage) listOf("share", "archive") else emptyList()
        return danger to plus
    }

    /** Pin type key of a pinned entry ("task", "cart", "rep", "note", "link", …). */
    fun pinType(p: Map<String, Any?>): String = when (val k = s(p["kind"])) {
        // An entry with no kind is treated as a plain task.
        null -> "task"
        "item" -> if (truthy(p["always"])) "cart" else "task"
        "chore" -> "rep"
        "saved" -> if (truthy(p["is_link"])) "link" else "note"
        else -> k
    }

    /** Pin-screen group heading. */
    fun pinGroup(type: String): String = when (type) {
        "task", "rep" -> "Tasks"
        "cart" -> "Always Buy"
        "list" -> "Lists"
        "section" -> "Sections"
        "link", "note" -> "Notes & Links"
        "job" -> "Crew Jobs"
        "vault" -> "Vault"
        else -> "Other"
    }

    /** Pin-screen item meta — the source line. */
    fun pinSource(p: Map<String, Any?>): String = when (s(p["kind"])) {
        "vault" -> "Vault · Locked"
        "saved" -> "Notes & Links"
        "list" -> {
            // For example, open 3 with members 2 gives "3 open · Shared", and open 0 with members
            // 1 gives just "List".
            val openPart = (long_(p["open"]) ?: 0L).let { if (it > 0) "$it open" else "List" }
            val sharedPart = if ((long_(p["members"]) ?: 0L) > 1) " · Shared" else ""
            openPart + sharedPart
        }
        else -> s(p["list_name"]).orEmpty()
    }

    /** Pin-screen item meta — the who-pinned sub. */
    fun pinSub(p: Map<String, Any?>): String {
        val src = pinSource(p)
        val who = if (truthy(p["shared"])) {
            if (s(p["by"]) == "you") "Pinned for everyone" else "Pinned by ${s(p["by"]).orEmpty()}"
        } else ""
        // Blank parts are dropped so there is never a leading or dangling " · ", as with an
        // unshared pin or a missing list_name.
        return listOf(src, who).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /** Pinned confirmation message. */
    fun pinnedMsg(name: String, kind: String?): String {
        // Pins of lists, saved items and vault entries sit only at the top of home. Any other pin
        // also sits at the top of its own list.
        val extra = if (kind == "list" || kind == "saved" || kind == "vault") "" else " and this list"
        return "Pinned $name. It's at the top of home$extra."
    }

    /** "From <owner> · <household>". */
    fun fromLine(from: Map<String, Any?>?): String = "From " + listOfNotNull(s(from?.get("owner")), s(from?.get("household")))
        .filter { it.isNotBlank() }
        .joinToString(" · ")

    /** Shared-with count sub line. */
    fun sharedSub(n: Int, canEdit: Int): String {
        // The edit wording needs every sharer to be able to edit. For example, (3, 3) reads "see
        // and edit", but (3, 2) reads only "see".
        val rest = if (canEdit == n) {
            " people can see and edit this list."
        } else {
            " people can see this list."
        }
        return "$n$rest"
    }

    /** Leave-list confirm body. */
    fun leaveBody(name: String, owner: String?): String =
        "You won't see \"$name\" any more. ${owner ?: "The owner"} can share it with you again."

    /** Hidden-lists label. */
    fun hiddenLabel(n: Int): String = "$n Hidden List${if (n == 1) "" else "s"}"

    /** Archived detail sub-line — item count or the kind's summary, plus the archive date. */
    fun archivedDetail(l: Map<String, Any?>, date: String?): String {
        val main = when (s(l["kind"])) {
            "shifts" -> "Shifts and shift types"
            "crew" -> "Jobs, workers and pay records"
            "decision" -> "Questions and answers"
            "vacation" -> "Trips and flights"
            "binder" -> "Folders and pages"
            else -> {
                // A missing total reads "0 items", and exactly 1 reads "1 item".
                val total = long_(l["total"]) ?: 0L
                "$total item${if (total == 1L) "" else "s"}"
            }
        }
        return main + if (date != null) " · Archived $date" else ""
    }

    /** "May 4, 2026" from a "yyyy-MM-dd…" date string. */
    fun shortDate(s: String?): String? {
        // Only the leading yyyy-MM-dd must match, so any trailing time is ignored; a null or
        // non-matching string gives null rather than throwing.
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(s ?: return null) ?: return null
        // A month of 00 or above 12 falls outside the list and gives null, but the day is not
        // range-checked.
        val month = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
            .getOrNull(m.groupValues[2].toInt() - 1) ?: return null
        // toInt drops the leading zero, so a day of "04" prints as 4.
        val day = m.groupValues[3].toInt()
        return "$month $day, ${m.groupValues[1]}"
    }

    fun restoredMsg(name: String): String = "Restored \"$name\". It's back on the home screen."

    /** Who+store shopping copy. */
    fun tripText(mine: Boolean, who: String?, store: String?): String {
        val head = if (mine) "You're shopping" else "${who ?: "Someone"} is shopping"
        // A blank store name is left out, the same as a null one.
        val tail = if (store.isNullOrBlank()) "" else " at $store"
        return head + tail
    }
}
