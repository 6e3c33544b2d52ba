package com.obbetro.app

/** Locks the vault when the activity stops. */
internal suspend fun MainActivity.lockVault() { app.vault.lock() }
