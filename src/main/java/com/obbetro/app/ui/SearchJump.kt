package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * A pending jump from a search hit to a list, with the page / folder / trip that holds the list.
 * Null when no jump is pending.
 */
object SearchJump {
    /**
     * Held as Compose state, so readers recompose when a jump is set or cleared.
     */
    val pending: MutableState<Target?> = mutableStateOf(null)

    data class Target(val listId: Long, val page: Long? = null, val folder: Long? = null, val trip: Long? = null)
}
