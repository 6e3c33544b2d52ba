/*
 * Serializable page of Change records with cursor, more and reset flags.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty, zero or false.
 */
@Serializable
public data class ChangesPage(
    val changes: List<Change> = emptyList(),
    val cursor: Long = 0,
    val more: Boolean = false,
    val reset: Boolean = false,
)
