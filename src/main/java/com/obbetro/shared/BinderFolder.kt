/*
 * Serializable folder record; every field has a default, so decoding tolerates missing keys.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class BinderFolder(
    val id: Long = 0,
    val list_id: Long = 0,
    val parent_id: Long? = null,
    val name: String = "",
    val position: Double = 0.0,
)
