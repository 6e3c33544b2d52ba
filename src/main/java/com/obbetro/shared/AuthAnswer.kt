/*
 * Models an auth reply for kotlinx serialization; every field has a default, so missing JSON keys
 * decode as false or null.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class AuthAnswer(
    val ok: Boolean = false,
    val user: User? = null,
    val csrf: String? = null,
    val token: String? = null,
    val expires_at: Long? = null,
    val cursor: Long? = null,
)
