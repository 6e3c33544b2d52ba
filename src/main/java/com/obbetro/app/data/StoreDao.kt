package com.obbetro.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * All cache, kv and outbox queries are scoped by uid except the seq-keyed outbox calls.
 */
@Dao
interface StoreDao {
    // cache
    @Query("SELECT * FROM cache WHERE uid=:uid AND path=:path")
    suspend fun cache(uid: Long, path: String): CacheRow?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putCache(r: CacheRow)
    @Query("DELETE FROM cache WHERE uid=:uid AND path=:path")
    suspend fun delCache(uid: Long, path: String)
    @Query("SELECT path FROM cache WHERE uid=:uid")
    suspend fun listPaths(uid: Long): List<String>
    @Query("DELETE FROM cache WHERE uid=:uid")
    suspend fun clearCache(uid: Long)

    // kv
    @Query("SELECT v FROM kv WHERE uid=:uid AND k=:k")
    suspend fun kv(uid: Long, k: String): String?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putKv(r: KvRow)

    // outbox
    @Query("SELECT * FROM outbox WHERE uid=:uid ORDER BY seq")
    suspend fun outbox(uid: Long): List<OutboxRow>
    /**
     * Plain insert; the returned row id becomes the op's seq in RoomOutbox.add.
     */
    @Insert
    suspend fun addOp(r: OutboxRow): Long
    /**
     * REPLACE deletes any row with the same key and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putOp(r: OutboxRow)
    @Query("DELETE FROM outbox WHERE seq=:seq")
    suspend fun delOp(seq: Long)
    @Query("SELECT COUNT(*) FROM outbox WHERE uid=:uid")
    suspend fun outboxCount(uid: Long): Int
    /**
     * Pending ops for this uid are removed without being sent.
     */
    @Query("DELETE FROM outbox WHERE uid=:uid")
    suspend fun clearOutbox(uid: Long)

    /** Drop an acked op ONLY if its rev is unchanged. Returns rows deleted (1 = dropped, 0 = a newer
     *  edit superseded it / or it was locally deleted). */
    @Query("DELETE FROM outbox WHERE seq=:seq AND rev=:rev")
    suspend fun delOpIfRev(seq: Long, rev: Int): Int

    /** 1 if the op still exists, else 0 (locally deleted). Disambiguates a 0-row delOpIfRev. */
    @Query("SELECT COUNT(*) FROM outbox WHERE seq=:seq")
    suspend fun hasOp(seq: Long): Int
}
