/*
 * Immutable value holding one trip's fields, nested travellers and home, and optional totals; as a
 * data class it gets equality, hashing and copy() from these properties.
 */
package com.obbetro.app.ui

/**
 * Every property has a default, so RTrip() builds an empty trip with phase "plan" and canPlan
 * true; day and timestamp values stay unparsed strings.
 */
data class RTrip(
    val id: Long = 0,
    val name: String = "",
    val emoji: String? = null,
    val startDay: String = "",
    val endDay: String = "",
    val car: String = "",
    val carRange: Int? = null,
    val travellers: List<RTraveller> = emptyList(),
    val budget: Long = 0,
    val cats: Map<String, Long?> = emptyMap(),
    val regions: List<String> = emptyList(),
    val goals: Map<String, Double?> = emptyMap(),
    val listId: Long? = null,
    val finishedAt: String? = null,
    val vacId: Long? = null,
    val phase: String = "plan",
    val home: RHome? = null,
    val addedBy: String? = null,
    val canPlan: Boolean = true,
    val createdAt: String = "",
    val updatedAt: String = "",
    val clientId: String? = null,
    val totals: RTripTotals? = null,
    val deletedAt: String? = null,
)
