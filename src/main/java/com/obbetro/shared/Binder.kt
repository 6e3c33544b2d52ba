/*
 * Models a binder for kotlinx serialization; folders and pages default to empty lists, and layouts
 * holds untyped JSON or null.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Binder(
    val folders: List<BinderFolder> = emptyList(),
    val pages: List<BinderPage> = emptyList(),
    val layouts: JsonElement? = null,
)
