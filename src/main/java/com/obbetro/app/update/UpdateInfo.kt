package com.obbetro.app.update

/** Metadata of an available update. */
data class UpdateInfo(
    val version: String, val code: Long, val notes: List<String>,
    val url: String?, val sha256: String?, val size: Long, val required: Boolean,
)
