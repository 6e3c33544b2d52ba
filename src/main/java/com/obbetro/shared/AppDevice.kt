package com.obbetro.shared

import kotlinx.serialization.Serializable

/** Kirgan qurilma — bitta yozuv. */
@Serializable
data class AppDevice(
    val id: String? = null,
    val id_hash: String? = null,
    val app: String? = null,
    val device: String? = null,
    val user_agent: String? = null,
    val created_at: Long? = null,
    val last_seen: Long? = null,
    val current: Boolean = false,
)
