/*
 * Renders one template card whose callbacks record the template t in the using, editing or
 * deleting state, for other code to act on.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obbetro.shared.truthy

@Composable
internal fun TemplateCardContent(
    t: Map<String, Any?>,
    m: Modifier,
    using: MutableState<Map<String, Any?>?>,
    editing: MutableState<Map<String, Any?>?>,
    deleting: MutableState<Map<String, Any?>?>,
) {
    Box(modifier = m, contentAlignment = Alignment.TopStart) {
        // Use is always offered, while edit and delete are passed as null, and so hidden by
        // TplCard, unless can_edit is truthy; each lambda is remembered with t as its only key.
        TplCard(
            t,
            use = remember(t) {
                {
                    using.value = t
                }
            },
            edit = if (truthy(t["can_edit"])) remember(t) {
                {
                    editing.value = t
                }
            } else null,
            delete = if (truthy(t["can_edit"])) remember(t) { { deleting.value = t } } else null,
        )
    }
}
