package com.obbetro.app.ui

/**
 * Display record for a single memory.
 */
data class RMemory(
    val id: Long = 0L,
    val tripId: Long? = null,
    val stopId: Long? = null,
    val kind: String = "memory",
    val title: String = "",
    val place: String = "",
    val day: String? = null,
    val emoji: String? = null,
    val photoId: Long? = null,
    val who: List<String> = emptyList(),
    val paid: Long? = null,
    val star: Boolean = false,
    val createdAt: String? = null,
    val deletedAt: String? = null,
)
