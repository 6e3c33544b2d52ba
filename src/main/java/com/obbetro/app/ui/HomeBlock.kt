package com.obbetro.app.ui

import androidx.compose.runtime.Composable

/** One Home block as registered for ordering, collapsing and arranging. */
class HomeBlock(
    /** The arrange key (see [HomeArrange.DEFAULT]). */
    val key: String,
    /** The title shown in Arrange home. */
    val label: String,
    /** The summary a collapsed card shows instead of the content. */
    val summary: String,
    /** The block body, given the card header to draw. */
    val content: @Composable (cardHeader: @Composable () -> Unit) -> Unit,
)
