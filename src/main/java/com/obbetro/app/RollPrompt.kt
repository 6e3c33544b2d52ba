package com.obbetro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.obbetro.app.ui.AlertDialog
import com.obbetro.app.ui.DlgBtn
import com.obbetro.app.ui.MainListRules
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.time.LocalDate

/**
 * The list's day roll-over: each time the page loads, [RollCheck] either asks (once a day) about
 * the open tasks left in earlier days (the page's `rollover`: count and days), moved to today
 * by [rollMove] or left by [LeaveRollover], or tidies the past days the page names (`tidy`).
 */
@Composable
internal fun MainActivity.RollPrompt(d: Map<String, Any?>, listId: Long, canWrite: Boolean) {
    val today = s(d["today"]) ?: LocalDate.now().toString()
    val rollStep = remember(listId) { mutableStateOf(0) }
    val tidyTried = remember(listId) { mutableSetOf<Long>() }
    val online = app.repo.online.collectAsState()
    LaunchedEffect(listId, d) { RollCheck(listId, today, d, canWrite, this@RollPrompt, tidyTried, online, rollStep)(this) }
    val roll = o(d["rollover"])
    if (rollStep.value != 1 || roll == null) return
    val close = { rollStep.value = 0 }
    val days = a(roll["days"])?.mapNotNull { s(it) }.orEmpty()
    AlertDialog(
        onDismissRequest = close,
        modifier = Modifier.testTag("rollover"),
        title = { Text("Move to Today?") },
        text = { Text(MainListRules.rolloverQuestion((long_(roll["count"]) ?: days.size.toLong()).toInt(), days.map { MainListRules.weekdayName(it) })) },
        confirmButton = { DlgBtn({ close(); launchAct { rollMove(o(d["list"]), today) } }, Modifier.testTag("roll-move")) { Text("Move") } },
        dismissButton = { DlgBtn({ close(); launchAct { LeaveRollover(this@RollPrompt, listId)() } }, Modifier.testTag("roll-leave")) { Text("Leave") } },
    )
}
