package com.obbetro.shared

import kotlinx.serialization.Serializable

/** A list item / chore-occurrence row. */
@Serializable
data class Item(
    val id: Long = 0,
    val list_id: Long = 0,
    val text: String = "",
    val qty: String? = null,
    val unit: String? = null,
    val category: String? = null,
    val note: String? = null,
    val checked: Boolean = false,
    val checked_by: Long? = null,
    val checked_at: String? = null,
    val position: Double = 0.0,
    val due_at: String? = null,
    val remind_min: Int? = null,
    val nudge_at: String? = null,
    val chore_id: Long? = null,
    val occurrence_date: String? = null,
    val due_date: String? = null,
    val chore_status: String? = null,
    val carried: Boolean = false,
    val links: List<Link> = emptyList(),
    val copied_from: Long? = null,
    val created_by: Long? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    val section_id: Long? = null,
    /** minutes */
    val estimate_min: Int? = null,
    val status: String? = null,
    val start_date: String? = null,
    val target_date: String? = null,
    /** counter tracker fields */
    val counter: Boolean = false,
    val count: Long? = null,
    val count_goal: Long? = null,
    val count_quick: List<Long> = emptyList(),
    val count_at: String? = null,
    val count_by: Long? = null,
    val steps: List<Step> = emptyList(),
    /** true → starred */
    val star: Boolean = false,
    val snoozed_until: String? = null,
    val snoozed_by: Long? = null,
    val snooze_back: String? = null,
    val assigned_to: Long? = null,
    val _pending: Boolean = false,
)
