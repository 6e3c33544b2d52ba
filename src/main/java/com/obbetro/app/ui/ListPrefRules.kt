package com.obbetro.app.ui

/** List preference rules (no UI). */
object ListPrefRules {
    /** 12-hour label for an hour of the day, e.g. 13 -> "1:00 PM". */
    fun hourLabel(h: Int): String {
        // Both 0 and 12 map to 12, so 0 gives "12:00 AM" and 12 gives "12:00 PM". Inputs are
        // expected in 0..23.
        val mod = h % 12
        val h12 = if (mod == 0) 12 else mod
        val ap = if (h < 12) "AM" else "PM"
        return "$h12:00 $ap"
    }

    /** Email digests need an address and are off for crew, shifts, binder, vacation and decision lists. */
    fun digestOk(kind: String?, hasEmail: Boolean): Boolean =
        hasEmail && kind != "crew" && kind != "shifts" && kind != "binder" &&
            kind != "vacation" && kind != "decision"

    /** Auto-lock is adult-side only and not for crew or shifts lists. */
    fun lockOk(kind: String?, adult: Boolean): Boolean =
        adult && kind != "crew" && kind != "shifts"
}
