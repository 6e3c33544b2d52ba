package com.obbetro.app.ui

/// One balance line: its key, the name shown and the amount.
data class RBalance(val k: String, val name: String, val amt: Long)
