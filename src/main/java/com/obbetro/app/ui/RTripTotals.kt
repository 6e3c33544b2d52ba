/*
 * Trip summary figures held in RTrip.totals; no field has a default, so each must be given.
 */
package com.obbetro.app.ui

data class RTripTotals(
    val spent: Long,
    val stops: Int,
    val done: Int,
    val left: Int,
    val miles: Long,
    val states: List<String>,
)
