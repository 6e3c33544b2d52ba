package com.obbetro.app.ui

/** A trip together with its stops, expenses, memories and rings. */
data class RFull(
    val trip: RTrip,
    val stops: List<RStop>,
    val expenses: List<RExpense>,
    val memories: List<RMemory>,
    val rings: List<RRing>
)
