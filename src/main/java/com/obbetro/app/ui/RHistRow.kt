package com.obbetro.app.ui

/** A history row; `type` tells which of the optional fields are filled. */
data class RHistRow(
    val type: String,
    val at: String?,
    val id: Long,
    // stop
    val name: String? = null, val region: String? = null, val kind: String? = null,
    val planned: Boolean? = null, val lat: Double? = null, val lng: Double? = null,
    val by: Long? = null, val cost: Long? = null,
    // expense
    val cat: String? = null, val amt: Long? = null, val byK: String? = null,
    val stopId: Long? = null,
    val note: String? = null,
    val running: Long = 0L,
    val stops: Int = 0
)
