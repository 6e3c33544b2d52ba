/*
 * Serializable reply of owned and shared list summaries, users and an archived count; absent
 * fields default to empty or zero.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class ListsAnswer(
    val lists: List<ListSummary> = emptyList(),
    val shared_with_me: List<ListSummary> = emptyList(),
    val people: List<User> = emptyList(),
    val archived_count: Int = 0
)
