/*
 * Routes the crew screen to one of three list builders and wires their callbacks to shared state
 * holders for the open dialog, the edited job id and the edited worker id. The caller owns these
 * MutableState holders and passes them in, so any write here reaches everything that reads them.
 * The back handler clears at most one holder per press. The day-pick and hours handlers call
 * refresh first and then save the day through crewSetDay with a day unit of 2, 1 or 0.
 */
package com.obbetro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * These one-line helpers only read or write the value of the holder they are given; they keep no
 * state of their own.
 */
private fun currentTab(state: MutableState<String>): String = state.value

private fun jobEditId(state: MutableState<Long?>): Long? = state.value

private fun workerEditId(state: MutableState<Long?>): Long? = state.value

private fun setJobEditId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setWorkerEditId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setDialog(state: MutableState<CrewDlg?>, value: CrewDlg?) { state.value = value }

private fun confirmShown(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun currentDialog(state: MutableState<CrewDlg?>): CrewDlg? = state.value

// An open confirm dialog or detail view takes back first;
// only when none is open does back leave the screen.
private fun handleBack(ctx: Ctx, confirm: MutableState<Boolean>, editJob: MutableState<Long?>,
                       editWorker: MutableState<Long?>) {
    // Only the first matching branch runs, so if both a job and a worker id are set, one press
    // clears just the job id and a second press clears the worker id.
    when {
        confirmShown(confirm) -> setConfirmShown(confirm, false)
        jobEditId(editJob) != null -> setJobEditId(editJob, null)
        workerEditId(editWorker) != null -> setWorkerEditId(editWorker, null)
        else -> ctx.back()
    }
}

// One confirmation = one CrewDlg.Confirm.
private fun confirmDialog(dlg: MutableState<CrewDlg?>, title: String, body: String, action: String,
                          withField: Boolean = false, onConfirm: suspend () -> Unit) {
    // This only stores the request in the dialog holder; onConfirm runs later, when confirmAction
    // is called with it. withField defaults to false.
    setDialog(dlg, CrewDlg.Confirm(title, body, action, withField, onConfirm))
}

internal fun LazyListScope.crewTabContent(
    jobs: List<Map<String, Any?>>,
    admin: Boolean,
    curOf: (Map<String, Any?>?) -> String,
    prefs: SharedPreferences?,
    uid: Long,
    ctx: Ctx,
    cfg: Map<String, Any?>,
    days: List<Map<String, Any?>>,
    defCur: String,
    closedDays: Map<String, Any?>?,
    err: String?,
    tab: MutableState<String>,
    dialog: MutableState<CrewDlg?>,
    editJob: MutableState<Long?>,
    editWorker: MutableState<Long?>,
) {
    // "jobs" and "crew" pick their tabs, and any other value, the empty string included, shows
    // history. prefs must be non-null on the jobs tab because of the !! assertion. Add callbacks
    // open a form with null, and edit callbacks store the chosen id.
    when (currentTab(tab)) {
        "jobs" -> crewJobsTab(
            jobs, admin, curOf, prefs!!, uid,
            { setDialog(dialog, CrewDlg.JobForm(null)) },
            { editId -> setJobEditId(editJob, editId) },
        )
        "crew" -> crewWorkersTab(
            ctx, uid, cfg, days, admin, defCur,
            { setDialog(dialog, CrewDlg.WorkerForm(null)) },
            { editId -> setWorkerEditId(editWorker, editId) },
            { setDialog(dialog, CrewDlg.Currency) },
        )
        else -> crewHistory(closedDays, err, jobs, curOf, defCur)
    }
}

// Close the dialog, then run the confirmed action.
private fun confirmAction(refresh: () -> Unit, ctx: Ctx, dlg: CrewDlg.Confirm) {
    refresh()
    // The confirm data is passed in directly, so the action can still run after refresh has
    // cleared the dialog state.
    ctx.act { runCrewConfirm(dlg) }
}

@Composable
internal fun ColumnScope.crewDayAsk(
    dlg: CrewDlg.DayPick,
    T: Palette,
    ctx: Ctx,
    wid: Long,
    days: Map<String, Any?>?,
    refresh: () -> Unit,
) {
    // Any current value other than 2, including 0, is labelled "Half day".
    Text(
        "Currently ${if (dlg.u == 2L) "Full day" else "Half day"}. Change it to:",
        color = T.muted,
    )
    Spacer(Modifier.height(10.dp))
    // If dlg.u is 2, "Full Day" is drawn as the highlighted button and only calls refresh. "Half
    // Day" saves 1 and "Not Worked" saves 0 in danger style.
    listOf(2L to "Full Day", 1L to "Half Day", 0L to "Not Worked").forEach { (u, label) ->
        when {
            u == dlg.u -> GradButton(
                text = label,
                modifier = Modifier.testTag("crew-day-$u"),
            ) { refresh() }
            u == 0L -> RowBtn(
                label, BtnKind.Danger, "crew-day-$u",
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                refresh()
                // Hours are passed as null because a day pick sets only the unit.
                crewSetDay(ctx, wid, days, dlg.w, dlg.date, u, null)
            }
            else -> OutlineButton(
                text = label,
                modifier = Modifier.testTag("crew-day-$u"),
            ) {
                refresh()
                crewSetDay(ctx, wid, days, dlg.w, dlg.date, u, null)
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

// Any hours above zero count as a full day; zero marks the day not worked.
internal fun hoursAction(refresh: () -> Unit, ctx: Ctx, wid: Long,
                        days: Map<String, Any?>?, dlg: CrewDlg.Hours, hours: Long) {
    refresh()
    // For hours 5 this saves unit 2 with 5 hours. For hours 0, or any negative value, it saves
    // unit 0 with that value unchanged.
    crewSetDay(ctx, wid, days, dlg.w, dlg.date, if (hours > 0) 2L else 0L, hours)
}
