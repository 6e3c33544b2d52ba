/*
 * Room entity: one cache row per uid and path, storing json and at.
 */
package com.obbetro.app.data

import androidx.room.Entity

@Entity(tableName = "cache", primaryKeys = ["uid", "path"])
public data class CacheRow(
  public val uid: Long,
  public val path: String,
  public val json: String,
  public val at: Long,
)
