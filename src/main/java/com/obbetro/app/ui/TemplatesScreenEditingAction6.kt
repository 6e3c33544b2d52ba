/*
 * Callable object that, when invoked, stores its captured template in the editing state.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

private class TemplatesScreenEditingAction6(
    private val t: Map<String, Any?>,
    private val editing: MutableState<Map<String, Any?>?>,
) : () -> Unit {
    override operator fun invoke() { editing.value = t }
}
