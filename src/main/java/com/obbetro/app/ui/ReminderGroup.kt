package com.obbetro.app.ui

import android.content.Context

import androidx.compose.runtime.mutableStateOf

import com.obbetro.shared.J
import com.obbetro.shared.long_

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared reminder-group state: the cached snapshot, whether the boundary is open,
 * and a [bump] counter that ticks when reminders change.
 */
object ReminderGroup {
    val bump = MutableStateFlow(0)

    /** The reminder-groups snapshot (`reminders` and `lists`), or null before it is loaded. */
    val data = mutableStateOf<Map<String, Any?>?>(null)

    /** Whether the reminder-groups boundary is open. */
    val open = mutableStateOf(false)

    /** Removes the given reminder ids from the cached snapshot; does nothing when none is loaded. */
    fun drop(ids: Collection<Long>) {
        val snap = data.value ?: return
        // The set turns each id check into a lookup, and duplicate ids collapse.
        val set = ids.toSet()
        // A new map is assigned rather than the old one edited, so state readers see the change.
        // Lists carry over untouched.
        data.value = J.obj(
            "reminders" to jobjs(snap["reminders"]).filter { !set.contains(long_(it["id"])) }.toMutableList(),
            "lists" to snap["lists"],
        )
    }

    /** Newest group-notification id this device has dismissed (per user). */
    private fun key(uid: Long?) = "atk-rg-hide-${uid ?: 0L}"
    /**
     * 0 means nothing dismissed yet. A null uid shares the key of uid 0.
     */
    fun hidden(c: Context, uid: Long?) = c.getSharedPreferences("at_ui", 0).getLong(key(uid), 0L)
    /**
     * apply() saves in the background.
     */
    fun hide(c: Context, uid: Long?, nid: Long) = c.getSharedPreferences("at_ui", 0).edit().putLong(key(uid), nid).apply()
}
