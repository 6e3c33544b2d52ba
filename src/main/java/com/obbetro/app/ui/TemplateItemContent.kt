/*
 * Renders one template row in a lazy list and routes its card actions into three mutable states
 * supplied by the constructor's caller, each set to the chosen template or its slug.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obbetro.shared.truthy

internal class TemplateItemContent(private val items: List<Map<String, Any?>>, private val using: MutableState<Map<String, Any?>?>, private val editing: MutableState<Map<String, Any?>?>, private val deleting: MutableState<String?>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val createTemplate = items[index]
        // Edit and delete handlers are passed as null unless can_edit is truthy; the use handler
        // is always passed.
        TplCard(createTemplate, { using.value = createTemplate }, if (truthy(createTemplate["can_edit"])) ({ editing.value = createTemplate }) else null, if (truthy(createTemplate["can_edit"])) ({ deleting.value = createTemplate["slug"].toString() }) else null)
    }
}
