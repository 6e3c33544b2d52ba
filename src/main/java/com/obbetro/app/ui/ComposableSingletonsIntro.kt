package com.obbetro.app.ui

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the intro screen.
 */
internal object ComposableSingletonsIntro {
    /**
     * Shared empty slot content, created once when the object initializes.
     */
    val emptyContent: @Composable () -> Unit = {}
}
