package com.obbetro.app.ui

/** A ref with its score. */
class ScoredRef(
    val ref: String,
    val score: Double,
)
