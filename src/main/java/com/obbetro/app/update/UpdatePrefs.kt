package com.obbetro.app.update

import android.content.Context
import android.content.SharedPreferences

/**
 * The updater's own preference store.
 */
object UpdatePrefs {
    /**
     * Missing keys read as 0L, so an unarmed store compares as code 0 and a missing skip_until
     * counts as already passed.
     */
    private fun sp(c: Context) =
        c.getSharedPreferences("at_update", Context.MODE_PRIVATE)

    /** Skips the given update code for 24 hours. */
    fun snooze(c: Context, code: Long, now: Long = System.currentTimeMillis()) =
        sp(c).edit().putLong("skip_code", code)
            .putLong("skip_until", now + UpdateRules.SNOOZE_MS).apply()

    /**
     * Whether the update sheet should be shown automatically.
     */
    fun autoSheet(
        c: Context, i: UpdateInfo?, now: Long = System.currentTimeMillis(),
    ): Boolean = UpdateRules.showSheet(
        i, sp(c).getLong("armed", 0L),
        sp(c).getLong("skip_code", 0L), sp(c).getLong("skip_until", 0L),
        now,
    )
}
