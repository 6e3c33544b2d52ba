/*
 * Keeps one LazyItemScope lambda that draws an 8 dp gap, a Caps line with a fixed notice and a 24
 * dp gap, so it can run only inside a lazy list item.
 */
package com.obbetro.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obbetro.app.ui.Caps

internal object ComposableSingletonsWidgetConfigActivity {
    @JvmField
    internal var `lambda-1`: @Composable() (LazyItemScope.() -> Unit) =
        { Spacer(Modifier.height(8.dp)); Caps("Locked Lists Never Show on a Widget"); Spacer(Modifier.height(24.dp)) }
}
