package com.obbetro.shared

// Durable outbox of pending ops plus the temp-id binding map.
interface OutboxStore {
    suspend fun add(op: Op): Long
    suspend fun put(op: Op)
    suspend fun all(): List<Op>
    suspend fun del(seq: Long)
    suspend fun delIfRev(seq: Long, rev: Int): Boolean
    suspend fun idmap(): Map<String, Long>
    suspend fun saveIdmap(m: Map<String, Long>)
}
