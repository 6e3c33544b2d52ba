package com.obbetro.app.ui

/** Card state for the home screen. */
data class RHomeCard(
    val state: String,
    val daysTo: Int? = null,
    val x: Int? = null,
    val y: Int? = null,
    val left: Int? = null,
)
