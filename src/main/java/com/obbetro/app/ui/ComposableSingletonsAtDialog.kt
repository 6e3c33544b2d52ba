package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** The "Close" button label of the dialog. */
internal val `closeCloseLambda`: @Composable RowScope.() -> Unit =
    @Composable
    { androidx.compose.material3.Text(text = "Close") }
