package com.obbetro.app

/** When a routine push re-registration is due. */
object PushThrottle {
    /** A good registration is renewed after a day. */
    const val OK_MS = 24 * 60 * 60_000L
    /** Tries, failed ones too, are at least this far apart. */
    const val TRY_MS = 15 * 60_000L

    fun due(lastOk: Long, lastTry: Long, now: Long): Boolean = now - lastOk >= OK_MS && now - lastTry >= TRY_MS
}
