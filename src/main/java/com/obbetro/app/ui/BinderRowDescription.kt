/*
 * Semantics lambda that sets a row's content description to its page count. For example, count 1
 * gives "1 page", 3 gives "3 pages" and 0 gives "0 pages".
 */
package com.obbetro.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

class BinderRowDescription(
    private val row: TreeRow,
) : (SemanticsPropertyReceiver) -> Unit {
        override fun invoke(receiver: SemanticsPropertyReceiver) {
                receiver.contentDescription =
                    (
                        "${row.count.toString()} page${if (row.count == 1) "" else "s"}"
                    )
            }
    }
