package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Cross-screen flag that asks for the Hidden People page to be opened. */
object HidePeopleNav {
    /**
     * Compose state, so any composable that reads it recomposes when it is set or cleared.
     */
    val open: MutableState<Boolean> = mutableStateOf(false)
}
