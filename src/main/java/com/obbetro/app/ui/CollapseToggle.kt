package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// Flips ckey's membership in `collapsed` and persists the encoded set under prefKey.
class CollapseToggle(
    private val folded: Boolean,
    private val ckey: Long,
    private val prefs: SharedPreferences,
    private val prefKey: String,
    private val collapsed: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        // When folded is true, ckey is removed and the section unfolds. Otherwise ckey is added.
        val next = if (folded) collapsed.value - ckey else collapsed.value + ckey
        collapsed.value = next
        // The in-memory state changes first, then apply() persists the new set asynchronously.
        prefs.edit().putString(prefKey, ListRules.encodeCollapsed(next)).apply()
    }
}
