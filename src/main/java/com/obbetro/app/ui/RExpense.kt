package com.obbetro.app.ui

// A trip expense.
data class RExpense(
    val id: Long = 0L,
    val tripId: Long = 0L,
    val stopId: Long? = null,
    val cat: String = "other",
    val amt: Long = 0L,
    val byK: String = "",
    val split: List<String> = emptyList(),
    val note: String = "",
    val photoId: Long? = null,
    val createdAt: String? = null,
    val clientId: String? = null,
    val deletedAt: String? = null
)
