package com.obbetro.shared

/** A found row: its text, the parsed time and the phrases that matched. */
data class Found(val text: String, val whenAt: When, val phrases: List<String>)
