package com.obbetro.app.ui

import com.obbetro.app.Vault

// lock the vault right now
suspend fun lockFromSettings(v: Vault) {
    // There is no catch here, so a failure from lock goes to the caller.
    v.lock()
}
