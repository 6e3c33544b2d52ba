package com.obbetro.shared

import kotlin.math.roundToInt

/** Rounds to the nearest Int. */
private fun Double.r(): Int = roundToInt()
