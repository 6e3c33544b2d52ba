package com.obbetro.shared

// A queued outbox request. toJson/fromJson carry every field except seq, which the
// store keeps alongside the JSON and hands back to fromJson.

data class Op(
    var seq: Long = 0,
    val method: String,
    val path: String,
    val body: MutableMap<String, Any?>,
    var ts: Long,
    var rev: Int = 0,
    var tmp: Long? = null,
    var local: MutableMap<String, Any?>? = null,
    var ids: List<Long>? = null,
    var label: String? = null,
) {
    fun toJson(): String = J.str(
        J.obj(
            "method" to method,
            "path" to path,
            "body" to body,
            "ts" to ts,
            "rev" to rev,
            "tmp" to tmp,
            "local" to local,
            "ids" to ids,
            "label" to label,
        ),
    )

    companion object {
        // Missing or malformed fields fall back to GET, "/", an empty body and zero ts/rev.
        fun fromJson(seq: Long, s: String): Op {
            // When parseObj gives null, an empty object stands in here, so every field below takes
            // its fallback instead of failing.
            val obj = J.parseObj(s) ?: J.obj()
            return Op(
                seq = seq,
                method = s(obj["method"]) ?: "GET",
                path = s(obj["path"]) ?: "/",
                body = o(obj["body"]) ?: J.obj(),
                ts = long_(obj["ts"]) ?: 0L,
                rev = (long_(obj["rev"]) ?: 0L).toInt(),
                tmp = long_(obj["tmp"]),
                local = o(obj["local"]),
                ids = a(obj["ids"])?.mapNotNull(::long_),
                label = s(obj["label"]),
            )
        }
    }
}
