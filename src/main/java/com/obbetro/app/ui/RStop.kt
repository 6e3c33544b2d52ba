/*
 * Immutable stop record whose every field has a default, so callers may build one from any subset
 * of named arguments.
 */
package com.obbetro.app.ui

data class RStop(
    val id: Long = 0L,
    val tripId: Long = 0,
    val region: String = "",
    val kind: String = "sight",
    val name: String = "",
    val day: String? = null,
    val atTime: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val note: String = "",
    val link: String = "",
    val ord: Double = 0.0,
    val planned: Boolean = true,
    val doneAt: String? = null,
    val doneBy: Long? = null,
    val doneLat: Double? = null,
    val doneLng: Double? = null,
    val people: List<String> = emptyList(),
    val detailNote: String = "",
    val star: Boolean = false,
    val clientId: String? = null,
    val deletedAt: String? = null,
)
