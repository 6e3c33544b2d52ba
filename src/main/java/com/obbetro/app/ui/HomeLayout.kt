package com.obbetro.app.ui

/**
 * The persisted Home layout: the saved block `order` + the `collapsed` set.
 * Equality is structural and order-sensitive, so a reorder is detectable.
 */
data class HomeLayout(
    val order: List<String> = emptyList(),
    val collapsed: Set<String> = emptySet(),
)
