/*
 * Room entity for the "outbox" table: each row holds a JSON string with a uid and rev.
 */
package com.obbetro.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving seq at 0 lets Room assign the next key on insert.
 */
@Entity(tableName = "outbox")
data class OutboxRow(
    @PrimaryKey(autoGenerate = true) val seq: Long = 0,
    val uid: Long,
    val rev: Int,
    val json: String,
)
