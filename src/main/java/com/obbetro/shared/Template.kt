/*
 * Serializable template record; items stay as raw JSON, and each field has a default so absent
 * keys still decode.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Template(
    val id: Long = 0,
    val name: String = "",
    val kind: String? = null,
    val items: JsonElement? = null,
)
