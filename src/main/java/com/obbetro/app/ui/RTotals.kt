/*
 * Immutable value holder grouping spending sums, per-category totals, stop counts, mileage figures
 * and a string list.
 */
package com.obbetro.app.ui

data class RTotals(
    val spent: Long, val byCat: Map<String, Long>,
    val stops: Int, val done: Int, val left: Int, val unplanned: Int,
    val miles: Long, val milesDone: Long, val states: List<String>,
    val planned: Long,
)
