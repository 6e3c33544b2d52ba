/*
 * Serializable section record; every field has a default, so keys missing from input decode to
 * those defaults.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class Section(
    val id: Long = 0L,
    val list_id: Long = 0L,
    val name: String = "",
    val date: String? = null,
    val position: Double = 0.0,
    val _pending: Boolean = false,
)
