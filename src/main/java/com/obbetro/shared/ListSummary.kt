/*
 * Holds one list's summary as an immutable serializable value, with its identity, display fields,
 * open, progress and done counts, members and flags.
 */
package com.obbetro.shared

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key. Serial names are the
 * snake_case property names as written. Autosort defaults to true and every other flag to false.
 */
@Serializable
data class ListSummary(
    val id: Long = 0,
    val name: String = "",
    val kind: String = "todo",
    val icon: String? = null,
    val color: String? = null,
    val owner_id: Long? = null,
    val archived: Boolean = false,
    val archived_at: String? = null,
    val role: String? = null,
    val open: Int = 0,
    val progress: Int = 0,
    val done: Int = 0,
    val members: List<Member> = emptyList(),
    val lock_on: Boolean = false,
    val locked: Boolean = false,
    val hidden: Boolean = false,
    val can_manage: Boolean = false,
    val manual: Boolean = false,
    val plan: Boolean = false,
    val autosort: Boolean = true,
    val tidy: Boolean = false,
    val owner_kind: String? = null,
    val features: List<String> = emptyList(),
    val type: ListType? = null,
    val total: Int? = null,
    val _pending: Boolean = false,
)
