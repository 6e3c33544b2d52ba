package com.obbetro.app.ui

/**
 * Each group pairs a section map (null for the unsectioned group) with its item maps. The done
 * items sit in their own list.
 */
data class ListLayout(
    val groups: List<Pair<JsonMap?, List<JsonMap>>>,
    val done: List<JsonMap>,
)
