/*
 * Pairs an Op with the numeric status and error text recorded.
 */
package com.obbetro.shared

data class Dropped(
    val op: Op,
    val status: Int,
    val error: String,
)
