package com.obbetro.shared

/**
 * Client-side storage for session data; the storage layer is up to the
 * implementation.
 */
interface TokenStore {
    /** account token */
    var token: String?
    /** sync cursor */
    var cursor: Long

    /**
     * This is stored with the session token, and clear() removes it as well.
     */
    var csrf: String?

    /** expiry time (epoch ms) */
    var expiresAtMs: Long?

    /** user object JSON */
    var userJson: String?

    /** Removes every stored value. */
    fun clear()
}
