/*
 * Opens a row's menu by storing that row in the menu state, which tells readers of that state
 * which row was chosen.
 */
package com.obbetro.app.ui

import androidx.compose.runtime.MutableState

class BinderMenuItemOpen(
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
