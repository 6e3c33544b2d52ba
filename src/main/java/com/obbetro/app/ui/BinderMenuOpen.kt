/*
 * Stores the given row in the menu state on invoke, in the same way as BinderMenuItemOpen.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

class BinderMenuOpen(
    private val row: TreeRow,
    private val menu: MutableState<TreeRow?>,
) : () -> Unit {
        override fun invoke() {
            openMenu()
        }
        
        private fun openMenu() {
            menu.value = row
        }
    }
