/*
 * Pairs a date string with optional time, millisecond value and dated flag.
 */
package com.obbetro.shared

data class When(
    val date: String,
    val time: String?,
    val atMs: Long?,
    val dated: Boolean = true,
)
