package com.obbetro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Shared check-in effect state: `land` carries a stop id, `odoFrom` an
 *  odometer value. */
object RpFx {
    val land = mutableStateOf<Long?>(null)
    val odoFrom = mutableStateOf<Long?>(null)
}
