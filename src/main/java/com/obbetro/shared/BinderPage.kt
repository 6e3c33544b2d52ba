/*
 * Describes one binder page as a serializable record; every property has a default, so JSON
 * missing any key still decodes.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The fields property stays as raw JSON and is not tied to a fixed shape.
 */
@Serializable
data class BinderPage(
    val id: Long = 0,
    val list_id: Long = 0,
    val folder_id: Long? = null,
    val title: String = "",
    val layout_id: Long? = null,
    val fields: JsonElement? = null,
    val position: Double = 0.0,
    val updated_at: String? = null,
)
