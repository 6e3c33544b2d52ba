package com.obbetro.app.data

import com.obbetro.shared.CursorStore

/**
 * CursorStore over the per-account "cursor" entry in the key-value table.
 */
class CatchUpCursorStore(private val repo: Repo, private val u: Long) : CursorStore {
    /**
     * A missing or non-numeric entry reads as 0; the cursor is stored as decimal text.
     */
    override suspend fun get(): Long = repo.dao.kv(u, "cursor")?.toLongOrNull() ?: 0L
    override suspend fun put(c: Long) {
        repo.dao.putKv(KvRow(u, "cursor", c.toString()))
    }
}
