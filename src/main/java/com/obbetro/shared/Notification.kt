/*
 * Serializable notification record; every field has a default, so payloads missing any key still
 * decode.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class Notification(
    val id: Long = 0,
    val kind: String? = null,
    val title: String? = null,
    val body: String? = null,
    val list_id: Long? = null,
    val item_id: Long? = null,
    val read: Boolean = false,
    val created_at: String? = null,
)
