/*
 * Immutable row of a code, an optional name and two integer counts.
 */
package com.obbetro.app.ui

data class RStateRow(
    val code: String,
    val name: String?,
    val stops: Int,
    val done: Int,
)
