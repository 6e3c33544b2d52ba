package com.obbetro.app.ui

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/** Wording and rules for the due-reminders bar and sheet. */
object ReminderGroupRules {
    /** Relative "Due ... Ago" label; past a week it falls back to month and day. */
    fun dueAgo(atMs: Long?, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // A missing time gives an empty label.
        if (atMs == null) return ""
        // Rounded to the nearest minute, so 30 s ago reads "1 Min". Future times give m ≤ 0 and
        // read "Due Now".
        val m = Math.round((nowMs - atMs) / 60000.0)
        return when {
            m < 1 -> "Due Now"
            m < 60 -> "Due $m Min Ago"
            // Hours round too: 90 min shows "2 h".
            m < 1440 -> "Due ${Math.round(m / 60.0)} h Ago"
            // Rounded days under 7 means under 6.5 days. From 9360 min the month-and-day label
            // shows instead.
            Math.round(m / 1440.0).let { it < 7 } -> "Due ${Math.round(m / 1440.0)} Day${if (Math.round(m / 1440.0) > 1) "s" else ""} Ago"
            else -> Instant.ofEpochMilli(atMs).atZone(zone).let { "Due ${MO[it.monthValue - 1]} ${it.dayOfMonth}" }
        }
    }
    fun barCount(n: Int) = "$n Reminders Due"
    fun title(n: Int) = "Reminders Due ($n)"
    /**
     * Singular only when n is 1. askList is always plural.
     */
    fun askAll(n: Int) = "Mark $n Reminder${if (n > 1) "s" else ""} Done?"
    fun askList(n: Int) = "Mark $n Reminders Done?"
    fun askListBody(name: String) = "Everything due in $name. You can undo this for 10 seconds."
    const val UNDONE = "Undone"
    const val UNDO_BODY = "You can undo this for 10 seconds."
    const val NOTHING = "Nothing to change"
    const val EMPTY = "All caught up. Nothing is due."
    fun doneInList(name: String) = "Done All in $name"
    fun snoozeAllLabel(n: Int) = "All $n Reminders"
    fun bulkMsg(action: String, changed: Int, skipped: Int, minutes: Int?, untilWords: String?): String {
        // The skipped note appears only when something was skipped.
        val sk = if (skipped > 0) " ($skipped skipped)" else ""
        return if (action == "done") "Marked $changed done$sk"
        else if (untilWords != null) "Snoozed $changed until $untilWords$sk"
        else "Snoozed $changed for ${ReminderPickers.snoozeWords(minutes ?: 10)}$sk"
    }
    /**
     * monthValue runs 1..12, hence the −1 index.
     */
    private val MO = listOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")

    /** Parse a server datetime → epoch millis: an ISO instant, else a local
     *  datetime (space- or T-separated) read as UTC; null when neither parses. */
    fun isoMs(s: String?): Long? {
        if (s == null) return null
        // Instant.parse needs a Z or offset. A value without one falls through to the local parse.
        return runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
            ?: runCatching {
                // A space separator becomes T so both forms parse. Because there is no zone, UTC
                // is assumed.
                LocalDateTime.parse(s.replace(' ', 'T')).atZone(ZoneId.of("UTC")).toInstant().toEpochMilli()
            }.getOrNull()
    }
    /** The bar shows for at least 2 due reminders when the newest notification is newer than the dismissed one. */
    fun barShown(n: Int, newestNid: Long, hiddenNid: Long) = n >= 2 && newestNid > hiddenNid
}
