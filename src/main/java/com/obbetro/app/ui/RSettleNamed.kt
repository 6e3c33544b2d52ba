/*
 * Immutable record pairing an amount moved between two string ids with both display names.
 */
package com.obbetro.app.ui

data class RSettleNamed(
    val from: String,
    val to: String,
    val amt: Long,
    val fromName: String,
    val toName: String,
)
