package com.obbetro.app.ui

/** Totals header for the LOG masthead. */
data class RLogTotals(
    val trips: Int,
    val miles: Long,
    val stops: Int,
    val days: Int,
    val spent: Long,
    val states: List<String>,
    val stateCount: Int,
    val scratch: List<RScratch>,
)
