package com.obbetro.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Session state: the targeted ticket ids and running decision tallies. i is Compose state. */
internal class Talk(val ids: List<Long>) {
    var i by mutableIntStateOf(0)
    /**
     * Plain counters, not Compose state: changing them alone triggers no recomposition.
     */
    var decided = 0; var later = 0; var skipped = 0
}
