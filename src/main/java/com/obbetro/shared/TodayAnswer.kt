/*
 * Serializable bundle of an optional date, overdue, today and other item lists, plus list
 * summaries.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

@Serializable
data class TodayAnswer(
    val date: String? = null,
    val overdue: List<Item> = emptyList(),
    val today: List<Item> = emptyList(),
    val items: List<Item> = emptyList(),
    val lists: List<ListSummary> = emptyList(),
)
