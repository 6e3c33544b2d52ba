package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each top-level val holds one lambda instance, so slot content keeps the same object across
 * recompositions. The LazyItemScope receiver means these run only inside lazy list items.
 */
private val storeHeader: @Composable LazyItemScope.() -> Unit = {
    Caps("Store")
}

private val listsHeader: @Composable LazyItemScope.() -> Unit = {
    Caps("Lists", modifier = Modifier.padding(top = 8.dp))
}

private val emptyListMessage: @Composable LazyItemScope.() -> Unit = {
    Empty("Make a Grocery List First.")
}

private val shareHeader: @Composable LazyItemScope.() -> Unit = {
    Caps("Share Where I'm Shopping With", modifier = Modifier.padding(top = 8.dp))
}

/**
 * The RowScope receiver matches button content slots.
 */
private val cancelButtonA: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val declineButton: @Composable RowScope.() -> Unit = {
    Text("Decline")
}

private val cancelButtonB: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Fills a required composable slot while drawing nothing.
 */
private val emptyComposable: @Composable () -> Unit = {}

private val cancelButtonC: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val doneButton: @Composable RowScope.() -> Unit = {
    Text("Done")
}

private val showOnHomeButton: @Composable RowScope.() -> Unit = {
    Text("Show on Home")
}
