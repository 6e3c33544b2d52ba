package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** The "Save" button label of a chore dialog. */
internal val `saveCloseLambda`: @Composable RowScope.() -> Unit =
    @Composable
    { androidx.compose.material3.Text(text = "Save") }

/** The "Cancel" button label paired with the "Save" button. */
internal val `cancelEditCloseLambda`: @Composable RowScope.() -> Unit =
    @Composable
    { androidx.compose.material3.Text(text = "Cancel") }

/** The "Add" button label of a chore dialog. */
internal val `addCloseLambda`: @Composable RowScope.() -> Unit =
    @Composable
    { androidx.compose.material3.Text(text = "Add") }

/** The "Cancel" button label paired with the "Add" button. */
internal val `cancelAddCloseLambda`: @Composable RowScope.() -> Unit =
    @Composable
    { androidx.compose.material3.Text(text = "Cancel") }

/** The "Discard" label of the danger button. */
internal val `discardCloseLambda`: @Composable RowScope.() -> Unit =
    @Composable
    { androidx.compose.material3.Text(text = "Discard") }

/** The "Keep Editing" button label paired with the "Discard" button. */
internal val `keepEditingCloseLambda`: @Composable RowScope.() -> Unit =
    @Composable
    { androidx.compose.material3.Text(text = "Keep Editing") }
