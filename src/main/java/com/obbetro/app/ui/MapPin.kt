package com.obbetro.app.ui

/** One mapped stop. */
data class MapPin(
    val id: Long,
    val lat: Double,
    val lng: Double,
    val region: String,
    val label: String,
    val done: Boolean,
    val kind: String,
    /** Checked in right now. */
    val checkIn: Boolean = false,
)
