package com.obbetro.app.data

/**
 * seq defaults to 0 when omitted; uid, rev and json are required.
 */
data class OutboxRow(
    val seq: Long = 0,
    val uid: Long,
    val rev: Int,
    val json: String,
)
