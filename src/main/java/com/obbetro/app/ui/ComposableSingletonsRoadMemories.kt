/*
 * Holds fixed composable lambdas in one object, so each is created once and the same instance is
 * reused for a lazy list item showing Loading or for row and slot labels.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRoadMemories {
    /**
     * The LazyItemScope receiver limits this to lazy list item content.
     */
    internal val lambda1771807534: @Composable LazyItemScope.() -> Unit = { Loading() }

    internal val lambda239435201: @Composable RowScope.() -> Unit = { Text("Delete") }

    internal val lambda1684879392: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val lambda1280321526: @Composable RowScope.() -> Unit = { Text("Keep") }

    /**
     * Has no receiver scope, unlike the row labels.
     */
    internal val lambda1749966013: @Composable () -> Unit = { Text("None") }
}
