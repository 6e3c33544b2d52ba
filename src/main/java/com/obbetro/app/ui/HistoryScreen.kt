package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The hour a history time falls in, as the rows show it ("Mon 3 Jun · 2 PM"). */
fun historyWhen(t: Long): String = SimpleDateFormat("EEE d MMM \u00b7 h a", Locale.US).format(Date(t))

/**
 * A list's history: one row per hour with changes, newest first ([HistoryItemContent]). Picking
 * an hour shows what the list held then ([preview]), to restore in place or as a copy.
 */
@Composable
fun HistoryScreen(
    name: String,
    hours: List<Map<String, Any?>>?,
    error: String?,
    sel: MutableState<Long?>,
    preview: Map<String, Any?>?,
    onBack: () -> Unit,
    onPick: (Long) -> Unit,
    onRestore: (startT: Long, asCopy: Boolean) -> Unit,
) {
    val rows = hours?.sortedWith(HistoryRecencyComparator())
    val row = rows?.let { HistoryItemContent(it, LocalPalette.current, onPick, sel, preview, onRestore) }
    Page("History", sub = name, onBack = onBack) {
        ErrLine(error)
        LazyColumn(
            Modifier.fillMaxSize().testTag("history"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when {
                rows == null -> if (error == null) item(content = loadingItem)
                rows.isEmpty() -> item { Empty("No changes to go back to yet.") }
                else -> items(rows.size) { i -> row?.invoke(this, i) }
            }
        }
    }
}
