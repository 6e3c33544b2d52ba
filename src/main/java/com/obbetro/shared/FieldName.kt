package com.obbetro.shared

// A record field name with usage metadata.
data class FieldName(val name: String, val type: String = "text", val uses: Long = 0, val lastUsed: Long = 0)
