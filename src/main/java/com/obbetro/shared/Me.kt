/*
 * Holds an optional user, a member list and the household as raw JSON; missing keys decode to
 * defaults.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Me(
    val user: User? = null,
    val members: List<User> = emptyList(),
    val household: JsonElement? = null,
)
