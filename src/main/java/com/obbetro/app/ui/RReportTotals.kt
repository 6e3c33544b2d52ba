/*
 * Immutable aggregate report figures: counts are Int values, while spent, planned, budget,
 * leftBudget and miles amounts are Long.
 */
package com.obbetro.app.ui

data class RReportTotals(
    val spent: Long,
    val byCat: Map<String, Long>,
    val stops: Int,
    val done: Int,
    val left: Int,
    val unplanned: Int,
    val miles: Long,
    val milesDone: Long,
    val states: List<String>,
    val planned: Long,
    val budget: Long,
    val leftBudget: Long,
    val days: Int,
    val travellers: Int,
)
