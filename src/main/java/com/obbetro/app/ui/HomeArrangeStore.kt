package com.obbetro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.obbetro.shared.J

/**
 * The in-memory pending layout (keeps a just-moved/collapsed block from snapping
 * back while its save is in flight) plus the on-device last-write-wins copy.
 */
object HomeArrangeStore {
    private const val PREFS = "atk-ui"

    /** The optimistic layout: set on a move or collapse, cleared once the server's
     *  layout matches it. */
    val pending: MutableState<HomeLayout?> = mutableStateOf(null)

    /** The on-device key, scoped to the signed-in user. */
    private fun key(uid: Long?): String = "home-layout:${uid ?: 0L}"

    /** The on-device layout for [uid], fully lenient. Null when none is stored
     *  or it can't be read. */
    fun local(c: Context, uid: Long?): HomeLayout? {
        // A null uid shares the entry of uid 0. A read or parse failure yields null instead of
        // throwing.
        return runCatching {
            val raw = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(key(uid), null) ?: return@runCatching null
            HomeArrange.from(J.parseObj(raw))
        }.getOrNull()
    }

    /** Store the on-device copy for [uid] in the shape HomeArrange.from reads. */
    fun keep(c: Context, uid: Long?, l: HomeLayout) {
        // apply() writes asynchronously. An immediate local() still sees the new value in memory.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(key(uid), J.str(HomeArrange.body(l)))
            .apply()
    }

    /**
     * What Home renders, in priority order:
     *  1. the pending layout (cleared when [cap] is set and the server matches it);
     *  2. else, when [cap] is set, the server's layout;
     *  3. else the on-device layout, or the default.
     */
    fun current(c: Context, uid: Long?, server: HomeLayout?, cap: Boolean): HomeLayout {
        pending.value?.let { p ->
            if (cap && server == p) pending.value = null
            // The pending layout is still returned on the call that clears it. The two are equal
            // then anyway.
            return p
        }
        // Without [cap], the server's layout is ignored even when present.
        if (cap && server != null) return server
        return local(c, uid) ?: HomeLayout()
    }
}
