package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders the [Loading] composable as a lazy list item. */
internal val `loadingItemCloseLambda`: @Composable LazyItemScope.() -> Unit =
    @Composable
    { Loading() }

/** The "Save Countdown" button label. */
internal val `saveCountdownCloseLambda`: @Composable RowScope.() -> Unit =
    @Composable
    { androidx.compose.material3.Text(text = "Save Countdown") }

/** The "Cancel" button label paired with the "Save Countdown" button. */
internal val `cancelCountdownCloseLambda`: @Composable RowScope.() -> Unit =
    @Composable
    { androidx.compose.material3.Text(text = "Cancel") }
