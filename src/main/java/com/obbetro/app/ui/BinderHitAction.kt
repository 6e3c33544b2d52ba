/*
 * Handles choosing a search hit. It leaves search mode, clears the query and then navigates to the
 * hit's id.
 */
package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class BinderHitAction(
    private val hit: BinderCore.Hit,
    private val searching: MutableState<Boolean>,
    private val sq: MutableState<String>,
    private val folder: MutableState<Long?>,
    private val page: MutableState<Long?>,
    private val editing: MutableState<Boolean>,
    private val open: MutableState<Set<Long>>,
    private val prefs: SharedPreferences,
    private val openKey: String,
    private val pages: List<Map<String, Any?>>,
    private val shown: MutableState<Set<String>>,
) : () -> Unit {
        override fun invoke() {
                select()
            }
        
        private fun select() {
            // The search state is reset before navigation runs, so the view that opens is no
            // longer filtered by the old query.
            searching.value = false
            sq.value = ""
            // Folder hits go through go; page hits go through openPageView, which also receives
            // the page list and the shown set.
            if (hit.folder) {
                go(folder, page, editing, open, prefs, openKey, hit.id)
            } else {
                openPageView(pages, folder, open, prefs, openKey, page, editing, shown, hit.id)
            }
        }
    }
