/*
 * Provides one shared Room database holding cache, outbox and key-value rows, reached through a
 * single data-access object.
 */
package com.obbetro.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CacheRow::class, OutboxRow::class, KvRow::class], version = 1, exportSchema = false)
abstract class AtDb : RoomDatabase() {
    abstract fun dao(): StoreDao
    companion object {
        @Volatile private var one: AtDb? = null
        /**
         * Rechecks inside the lock so racing callers never build two instances.
         */
        fun get(c: Context): AtDb = one ?: synchronized(this) {
            one ?: Room.databaseBuilder(c.applicationContext, AtDb::class.java, "obbetro.db")
                .build().also { one = it }
        }
    }
}
