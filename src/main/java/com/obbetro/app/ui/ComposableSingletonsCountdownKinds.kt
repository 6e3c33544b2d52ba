package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** An empty composable. */
internal val `placeholderCloseLambda` =
    @Composable
    { }

/** The "Cancel" button label of the countdown kind dialog. */
internal val `cancelPickerCloseLambda`: @Composable RowScope.() -> Unit =
    @Composable
    { androidx.compose.material3.Text(text = "Cancel") }
