/*
 * Holds three navigation requests as shared Compose state, so any screen can set one and readers
 * recompose.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Navigation hand-offs shared through composition state. */
object RoadNav {
    val newTrip = mutableStateOf(false)
    val openTrip = mutableStateOf<Pair<Long, Long>?>(null)
    val newTripChooser = mutableStateOf<Long?>(null)
}
