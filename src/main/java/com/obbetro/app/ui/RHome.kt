package com.obbetro.app.ui

/** Home bar: phase, a count and the text shown for it. */
data class RHome(
    val phase: String,
    val n: Int,
    val text: String,
    val left: Int? = null,
)
