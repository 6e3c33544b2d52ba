/*
 * Serializable chore record; ids default to zero, title and section nullable.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class Chore(
    val id: Long = 0,
    val list_id: Long = 0,
    val title: String? = null,
    val section_id: Long? = null,
)
