/*
 * Wraps a list of Saved records; input without a saved key decodes as an empty list.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class SavedAnswer(
    val saved: List<Saved> = emptyList(),
)
