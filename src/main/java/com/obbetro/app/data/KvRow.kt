package com.obbetro.app.data

import androidx.room.Entity

/** Key-value entry, keyed by uid and k. */
@Entity(tableName = "kv", primaryKeys = ["uid", "k"])
public data class KvRow(
  public val uid: Long,
  public val k: String,
  public val v: String,
)
