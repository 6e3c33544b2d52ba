/*
 * Member entry whose absent keys decode to user_id 0 and a null role and color.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val user_id: Long = 0,
    val role: String? = null,
    val color: String? = null,
)
