/*
 * A serializable record of nine optional fields, each defaulting to null, so absent keys decode as
 * null.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

/**
 * Serialized keys match property names exactly, including min_supported.
 */
@Serializable
data class AppLatest(
    val platform: String? = null,
    val flavor: String? = null,
    val version: String? = null,
    val code: Long? = null,
    val notes: String? = null,
    val url: String? = null,
    val sha256: String? = null,
    val min_supported: Long? = null,
    val size: Long? = null,
)
