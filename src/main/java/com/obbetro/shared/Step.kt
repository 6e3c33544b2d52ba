/*
 * Serializable step record; id and position are nullable and default to null.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class Step(
    val id: Long? = null,
    val text: String = "",
    val done: Boolean = false,
    val position: Double? = null,
)
