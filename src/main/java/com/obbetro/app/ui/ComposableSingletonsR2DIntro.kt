package com.obbetro.app.ui

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the intro screen.
 */
internal object ComposableSingletonsR2DIntro {
    /**
     * Shared empty slot content, created once when the object initializes.
     */
    val emptyContent: @Composable () -> Unit = {}
}
