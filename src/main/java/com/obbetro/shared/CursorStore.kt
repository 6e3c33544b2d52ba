/*
 * Suspending get and put pair for storing one Long cursor value.
 */
package com.obbetro.shared

interface CursorStore {
    suspend fun get(): Long

    suspend fun put(cursor: Long)
}
