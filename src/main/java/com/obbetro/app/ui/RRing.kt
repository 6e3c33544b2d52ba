package com.obbetro.app.ui

/** A progress ring — value of a goal. */
data class RRing(val id: String, val label: String, val sub: String, val value: Double, val goal: Double, val pct: Double, val over: Boolean = false)
