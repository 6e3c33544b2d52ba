/*
 * Describes one saved record decoded through kotlinx serialization.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key still decodes.
 */
@Serializable
data class Saved(
    val id: Long = 0,
    val title: String? = null,
    val url: String? = null,
    val links: List<Link> = emptyList(),
    val email: String? = null,
    val note: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val _pending: Boolean = false,
)
