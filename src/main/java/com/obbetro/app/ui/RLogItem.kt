package com.obbetro.app.ui

/** One trip + its stops + its expenses. */
data class RLogItem(
    val trip: RTrip,
    val stops: List<RStop>,
    val expenses: List<RExpense> = emptyList(),
)
