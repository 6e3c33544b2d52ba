/*
 * In-memory CursorStore: put overwrites the field that get returns, so nothing persists.
 */
package com.obbetro.shared

class MemCursor(var v: Long = 0) : CursorStore {
    override suspend fun get() = v
    override suspend fun put(c: Long) { v = c }
}
