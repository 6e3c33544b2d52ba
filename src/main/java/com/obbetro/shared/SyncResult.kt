package com.obbetro.shared

/** Combined push-then-pull result. */
data class SyncResult(
    val push: FlushResult?,
    val pull: PullResult?,
    /** Non-verdict failure ("network", "auth", "http NNN..."). */
    val error: String? = null,
) {
    /** True when authentication was lost during push or pull. */
    val authLost: Boolean get() = push?.stopped == "auth" || error == "auth"

    /** True when push or pull failed for lack of network. */
    val offline: Boolean get() = push?.stopped == "network" || error == "network"
}
