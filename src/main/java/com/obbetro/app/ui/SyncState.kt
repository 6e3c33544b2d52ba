package com.obbetro.app.ui

/** Live sync status. `waiting` = pending-queue count. */
data class SyncState(val online: Boolean = true, val waiting: Int = 0, val syncing: Boolean = false, val lastSync: Long = 0, val authStuck: Boolean = false) {
    /** The sync label: offline, waiting, signed out, syncing or synced. */
    val label: String
        get() = when {
            // The order of these checks matters. Offline outranks everything, and the sign-in
            // prompt shows only when items are waiting.
            !online && waiting > 0 -> "Offline · $waiting Waiting"
            !online -> "Offline"
            authStuck && waiting > 0 -> "Sign In to Sync $waiting"
            syncing && waiting > 0 -> "Syncing · $waiting"
            syncing -> "Syncing"
            waiting > 0 -> "$waiting Waiting to Sync"
            else -> "Synced"
        }
}
