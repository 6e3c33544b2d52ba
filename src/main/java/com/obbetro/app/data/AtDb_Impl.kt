package com.obbetro.app.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AtDb_Impl : AtDb() {
  private val _storeDao: Lazy<StoreDao> = lazy {
    StoreDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "602ac4ab61eb04f56c5a44060312d03e", "c0d06907d7d59b71e1e911396a49ec12") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cache` (`uid` INTEGER NOT NULL, `path` TEXT NOT NULL, `json` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`uid`, `path`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` INTEGER NOT NULL, `rev` INTEGER NOT NULL, `json` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kv` (`uid` INTEGER NOT NULL, `k` TEXT NOT NULL, `v` TEXT NOT NULL, PRIMARY KEY(`uid`, `k`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '602ac4ab61eb04f56c5a44060312d03e')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cache`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `kv`")
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit = Unit

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onCreate(connection: SQLiteConnection): Unit = Unit

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCache.put("uid", TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCache.put("path", TableInfo.Column("path", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCache.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCache.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCache: TableInfo = TableInfo("cache", _columnsCache, _foreignKeysCache, _indicesCache)
        val _existingCache: TableInfo = read(connection, "cache")
        if (!_infoCache.equals(_existingCache)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |cache(com.obbetro.app.data.CacheRow).
              | Expected:
              |""".trimMargin() + _infoCache + """
              |
              | Found:
              |""".trimMargin() + _existingCache)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("seq", TableInfo.Column("seq", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("uid", TableInfo.Column("uid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("rev", TableInfo.Column("rev", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("json", TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |outbox(com.obbetro.app.data.OutboxRow).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        val _columnsKv: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKv.put("uid", TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKv.put("k", TableInfo.Column("k", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKv.put("v", TableInfo.Column("v", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKv: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKv: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKv: TableInfo = TableInfo("kv", _columnsKv, _foreignKeysKv, _indicesKv)
        val _existingKv: TableInfo = read(connection, "kv")
        if (!_infoKv.equals(_existingKv)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |kv(com.obbetro.app.data.KvRow).
              | Expected:
              |""".trimMargin() + _infoKv + """
              |
              | Found:
              |""".trimMargin() + _existingKv)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cache", "outbox", "kv")
  }

  public override fun clearAllTables() {
    super.performClear(false, "cache", "outbox", "kv")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(StoreDao::class, StoreDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): StoreDao = _storeDao.value
}
