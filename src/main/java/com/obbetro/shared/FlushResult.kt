/*
 * Mutable flush tally: sent count, dropped ops, per-op result maps, optional stop reason, id map.
 */
package com.obbetro.shared

data class FlushResult(
    var sent: Int = 0,
    val dropped: MutableList<Dropped> = mutableListOf(),
    val results: MutableList<Pair<Op, Map<String, Any?>?>> = mutableListOf(),
    var stopped: String? = null,
    val idmap: Map<String, Long> = emptyMap(),
)
