/*
 * Holds fixed pieces of Compose UI as composable lambdas in the fields of a single object, each
 * pairing a label or heading with the receiver type its slot expects. Because each field is a val
 * on an object, it is built once on first access and every caller shares that instance. None of
 * the lambdas takes parameters or reads state, so their output stays the same across
 * recompositions.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Composable lambda singletons used by More.kt. */
internal object ComposableSingletonsMoreKt {
    /**
     * Runs as the body of a lazy list item and passes the empty-list message to Empty.
     */
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        Empty("No notifications yet.")
    }
    /**
     * The RowScope receiver matches Material3 button content slots, which lay their content out in
     * a Row. The label lambdas that follow use the same shape.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }
    /**
     * Cancel repeats across several fields, and each one is a separate instance. Editing one
     * leaves the other Cancel fields unchanged.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text(text = "Undo")
    }
    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text(text = "Redo")
    }
    /**
     * Caps receives only text here. The next heading also passes an 8 dp top padding, which adds
     * space above it.
     */
    internal val lambda_8: @Composable LazyItemScope.() -> Unit = {
        Caps(
			text = "Your Group's Templates",
		)
    }
    internal val lambda_9: @Composable LazyItemScope.() -> Unit = {
        Caps(
			text = "Starters",
			modifier = Modifier.padding(
				top = 8.dp,
			),
		)
    }
    internal val lambda_10: @Composable RowScope.() -> Unit = {
        Text(text = "Create")
    }
    internal val lambda_11: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val lambda_12: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }
    internal val lambda_13: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    /**
     * These four take no receiver, so they fit slots declared as a plain composable function type
     * rather than button content.
     */
    internal val lambda_14: @Composable () -> Unit = {
        Text(text = "Move Up")
    }
    internal val lambda_15: @Composable () -> Unit = {
        Text(text = "Move Down")
    }
    internal val lambda_16: @Composable () -> Unit = {
        Text(text = "Rename")
    }
    internal val lambda_17: @Composable () -> Unit = {
        Text(text = "Move")
    }
    internal val lambda_18: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }
    internal val lambda_19: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val lambda_20: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }
    internal val lambda_21: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val lambda_22: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val lambda_23: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }
    internal val lambda_24: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val lambda_25: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }
    internal val lambda_26: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val lambda_27: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    /**
     * This lambda, the next one and the final field emit no UI, so any slot given one of them
     * draws nothing.
     */
    internal val lambda_28: @Composable RowScope.() -> Unit = {
    }
    internal val lambda_29: @Composable RowScope.() -> Unit = {
    }
    internal val lambda_30: @Composable () -> Unit = {
        Text(text = "Field")
    }
    internal val lambda_31: @Composable () -> Unit = {
    }
}
