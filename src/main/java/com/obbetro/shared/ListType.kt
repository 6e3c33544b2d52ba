/*
 * Serializable list type record; id, name and icon default when absent.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class ListType(
    val id: Long = 0,
    val name: String? = null,
    val icon: String? = null
)
