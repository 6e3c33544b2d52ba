/*
 * In-memory TokenStore keeping the session values as plain fields, lost with the instance.
 */
package com.obbetro.shared

class MemTokenStore : TokenStore {
    override var token: String? = null
    override var csrf: String? = null
    override var expiresAtMs: Long? = null
    override var cursor: Long = 0
    override var userJson: String? = null
    /**
     * Resets every field to its initial value, including cursor back to 0.
     */
    override fun clear() { token = null; csrf = null; expiresAtMs = null; cursor = 0; userJson = null }
}
