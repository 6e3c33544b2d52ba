/*
 * Stores and reads three tables for each user id (uid): `outbox`, a queue of JSON operations keyed
 * by `seq` and tagged with a `rev` number; `cache`, JSON keyed by uid and path with an `at` value;
 * and `kv`, string values keyed by uid and `k`. Every method runs its SQL through
 * `performSuspending` on a connection lent by the `RoomDatabase`. Writes ask for a writable
 * connection inside a transaction, and queries ask for a read-only one. The insert, update and
 * upsert adapters are built once per instance and reused for every call, while raw queries prepare
 * a statement per call and close it in `finally`.
 */
package com.obbetro.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements `StoreDao` over a single `RoomDatabase` given at construction; no other state is kept
 * apart from the adapters below.
 */
public class StoreDao_Impl(
  __db: RoomDatabase,
) : StoreDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Inserts an outbox row. `nullif(?, 0)` turns a `seq` of 0 into NULL so the database chooses the
   * key, while any other `seq`, for example 7, is written as given. With OR ABORT, a clash on a
   * unique column fails the statement instead of replacing the row.
   */
  private val __insertAdapterOfOutboxRow: EntityInsertAdapter<OutboxRow> = object :
      EntityInsertAdapter<OutboxRow>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `outbox` (`seq`,`uid`,`rev`,`json`) VALUES (nullif(?, 0),?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OutboxRow) {
      statement.bindLong(1, entity.seq)
      statement.bindLong(2, entity.uid)
      // `rev` is an Int kept as a 64-bit integer; `outbox()` narrows it back with `toInt()`.
      statement.bindLong(3, entity.rev.toLong())
      statement.bindText(4, entity.json)
    }
  }

  /**
   * The upsert first tries this plain INSERT, and on a unique-constraint conflict the Room adapter
   * runs the UPDATE below instead, so a second write for the same uid and path replaces `json` and
   * `at`.
   */
  private val __upsertAdapterOfCacheRow: EntityUpsertAdapter<CacheRow> = EntityUpsertAdapter<CacheRow>(object : EntityInsertAdapter<CacheRow>() {
      protected override fun createQuery(): String = "INSERT INTO `cache` (`uid`,`path`,`json`,`at`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CacheRow) {
        statement.bindLong(1, entity.uid)
        statement.bindText(2, entity.path)
        statement.bindText(3, entity.json)
        statement.bindLong(4, entity.at)
      }
    }, object : EntityDeleteOrUpdateAdapter<CacheRow>() {
      // Placeholders 1–4 carry the new values and 5–6 the row's key. Because the key columns are
      // set to their own values, in effect only `json` and `at` change.
      protected override fun createQuery(): String = "UPDATE `cache` SET `uid` = ?,`path` = ?,`json` = ?,`at` = ? WHERE `uid` = ? AND `path` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CacheRow) {
        statement.bindLong(1, entity.uid)
        statement.bindText(2, entity.path)
        statement.bindText(3, entity.json)
        statement.bindLong(4, entity.at)
        statement.bindLong(5, entity.uid)
        statement.bindText(6, entity.path)
      }
    })

  /**
   * Same insert-then-update upsert as for `cache`, keyed by uid and `k`.
   */
  private val __upsertAdapterOfKvRow: EntityUpsertAdapter<KvRow> = EntityUpsertAdapter<KvRow>(object : EntityInsertAdapter<KvRow>() {
      protected override fun createQuery(): String = "INSERT INTO `kv` (`uid`,`k`,`v`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: KvRow) {
        statement.bindLong(1, entity.uid)
        statement.bindText(2, entity.k)
        statement.bindText(3, entity.v)
      }
    }, object : EntityDeleteOrUpdateAdapter<KvRow>() {
      // Arguments 4–5 select the row by uid and `k`; only `v` ends up different.
      protected override fun createQuery(): String = "UPDATE `kv` SET `uid` = ?,`k` = ?,`v` = ? WHERE `uid` = ? AND `k` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: KvRow) {
        statement.bindLong(1, entity.uid)
        statement.bindText(2, entity.k)
        statement.bindText(3, entity.v)
        statement.bindLong(4, entity.uid)
        statement.bindText(5, entity.k)
      }
    })

  /**
   * Rewrites the whole outbox row that has the same `seq`. If no row matches, nothing changes and
   * `handle` reports 0.
   */
  private val __updateAdapterOfOutboxRow: EntityDeleteOrUpdateAdapter<OutboxRow> = object :
      EntityDeleteOrUpdateAdapter<OutboxRow>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `outbox` SET `seq` = ?,`uid` = ?,`rev` = ?,`json` = ? WHERE `seq` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: OutboxRow) {
      statement.bindLong(1, entity.seq)
      statement.bindLong(2, entity.uid)
      statement.bindLong(3, entity.rev.toLong())
      statement.bindText(4, entity.json)
      statement.bindLong(5, entity.seq)
    }
  }

  /**
   * Returns the row id SQLite reports for this insert, so a row passed with `seq` 0 gets back the
   * key the database assigned.
   */
  public override suspend fun addOp(r: OutboxRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfOutboxRow.insertAndReturnId(_connection, r)
    _result
  }

  /**
   * Update-else-insert in one transaction. `handle` returns the number of rows changed, so an
   * existing `seq` 5 is overwritten, and a missing `seq` 5 matches nothing and is then inserted
   * with key 5.
   */
  public override suspend fun putOp(r: OutboxRow): Unit = performSuspending(__db, false, true) { _connection ->
    if (__updateAdapterOfOutboxRow.handle(_connection, r) == 0) {
      __insertAdapterOfOutboxRow.insert(_connection, r)
    }
  }

  /**
   * Insert or replace the cache entry for (uid, path); see the upsert adapter above.
   */
  public override suspend fun putCache(r: CacheRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCacheRow.upsert(_connection, r)
  }

  /**
   * Insert or replace the value for (uid, k).
   */
  public override suspend fun putKv(r: KvRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfKvRow.upsert(_connection, r)
  }

  /**
   * Returns the row for this uid and path, or null when none matches. Only the first row the
   * statement yields is read.
   */
  public override suspend fun cache(uid: Long, path: String): CacheRow? {
    val _sql: String = "SELECT * FROM cache WHERE uid=? AND path=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, uid)
        _argIndex = 2
        _stmt.bindText(_argIndex, path)
        // Columns are located by name because of `SELECT *`. A missing column throws instead of
        // reading the wrong index.
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _result: CacheRow?
        if (_stmt.step()) {
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          _result = CacheRow(uid = _tmpUid, path = _tmpPath, json = _tmpJson, at = _tmpAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listPaths(uid: Long): List<String> {
    // The LIKE pattern keeps only paths that begin with the prefix, so "/api/lists/3" is returned
    // but "/api/list" is not.
    val _sql: String = "SELECT path FROM cache WHERE uid=? AND path LIKE '/api/lists/%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, uid)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is the single selected column, `path`.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun outbox(uid: Long): List<OutboxRow> {
    // Rows come back in ascending `seq` order, with the lowest `seq` first.
    val _sql: String = "SELECT * FROM outbox WHERE uid=? ORDER BY seq"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, uid)
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfRev: Int = getColumnIndexOrThrow(_stmt, "rev")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: MutableList<OutboxRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxRow
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          val _tmpRev: Int
          // Narrows the stored integer back to Int, matching the `toLong()` used when binding.
          _tmpRev = _stmt.getLong(_columnIndexOfRev).toInt()
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _item = OutboxRow(seq = _tmpSeq, uid = _tmpUid, rev = _tmpRev, json = _tmpJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Number of queued operations for the uid.
   */
  public override suspend fun outboxCount(uid: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM outbox WHERE uid=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, uid)
        val _result: Int
        // COUNT(*) always yields one row, so the 0 branch is only a fallback for a missing row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns how many outbox rows have this `seq`; 0 means it is absent.
   */
  public override suspend fun hasOp(seq: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM outbox WHERE seq=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, seq)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null both when no row matches and when the stored `v` is NULL, so callers cannot tell
   * the two apart.
   */
  public override suspend fun kv(uid: Long, k: String): String? {
    val _sql: String = "SELECT v FROM kv WHERE uid=? AND k=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, uid)
        _argIndex = 2
        _stmt.bindText(_argIndex, k)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one cache entry. Deleting a pair that does not exist is not an error and changes no
   * rows.
   */
  public override suspend fun delCache(uid: Long, path: String) {
    val _sql: String = "DELETE FROM cache WHERE uid=? AND path=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, uid)
        _argIndex = 2
        _stmt.bindText(_argIndex, path)
        // A DELETE yields no result rows, so a single `step()` runs it to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Drops every cached path for this uid; other users' rows are untouched.
   */
  public override suspend fun clearCache(uid: Long) {
    val _sql: String = "DELETE FROM cache WHERE uid=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, uid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Drops all queued operations for this uid in one statement.
   */
  public override suspend fun clearOutbox(uid: Long) {
    val _sql: String = "DELETE FROM outbox WHERE uid=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, uid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the operation with this `seq` whatever its `rev`.
   */
  public override suspend fun delOp(seq: Long) {
    val _sql: String = "DELETE FROM outbox WHERE seq=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, seq)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the operation only if its `rev` still equals the one given. If `putOp` meanwhile
   * rewrote `seq` 4 from `rev` 2 to `rev` 3, `delOpIfRev(4, 2)` deletes nothing, returns 0, and
   * the newer operation stays queued.
   */
  public override suspend fun delOpIfRev(seq: Long, rev: Int): Int {
    val _sql: String = "DELETE FROM outbox WHERE seq=? AND rev=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, seq)
        _argIndex = 2
        _stmt.bindLong(_argIndex, rev.toLong())
        _stmt.step()
        // Reads how many rows the DELETE just stepped on this same connection changed: 1 when
        // removed, 0 when `rev` differed or the row was already gone. It must run after `step()`.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every column here binds as Long or String directly, so no type converters are listed.
   */
  public companion object {
    /**
     * Returns a list of `KClass` instances where each `KClass` represents a converter class that is
     * required by the current `@Dao` class. If there are no required converters, it returns an empty
     * list.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
