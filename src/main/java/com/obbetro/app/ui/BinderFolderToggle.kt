/*
 * Flips one folder id in or out of the open set and hands the new set, with prefs and openKey, to
 * saveOpen.
 */
package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class BinderFolderToggle(
    private val fid: Long?,
    private val open: MutableState<Set<Long>>,
    private val prefs: SharedPreferences,
    private val openKey: String,
) : () -> Unit {
        override fun invoke() {
            toggle()
        }
        
        private fun toggle() {
            // A null fid makes the toggle do nothing. For example, with open {1, 2}, fid 2 gives
            // {1} and fid 3 gives {1, 2, 3}.
            fid?.let { id ->
                saveOpen(prefs, openKey, open, (open.value.let { if (id in it) it - id else it + id }))
            }
        }
    }
