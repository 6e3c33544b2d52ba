package com.obbetro.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.time.LocalDate

@Composable
fun CrewScreen(
    c: Ctx,
    listId: Long,
    list: Map<String, Any?>?,
    menu: @Composable RowScope.() -> Unit,
) {
    // The working palette, shared by the page and every sheet it opens.
    val p = LocalPalette.current
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("atk-ui", Context.MODE_PRIVATE)

    // Which of the page's three sections is showing.
    val tabState = rememberSaveable { mutableStateOf("jobs") }
    var tab by tabState
    // The open job, pinned by id.
    val jobState = rememberSaveable { mutableStateOf<Long?>(null) }
    var jobId by jobState
    // The open worker, pinned by id.
    val personState = rememberSaveable { mutableStateOf<Long?>(null) }
    var personId by personState
    // Whether the Materials sub-list is showing over the open job.
    var matOpen by rememberSaveable { mutableStateOf(false) }
    // The one open dialog, or null when none is.
    val dlgState = remember { mutableStateOf<CrewDlg?>(null) }
    var dlg by dlgState

    // Opens the confirm dialog, which runs the action once it is accepted.
    fun confirm(title: String, text: String, ok: String, danger: Boolean, go: suspend () -> Unit) {
        // The action is held in dialog state and runs only from the dialog's OK. Because dlg uses
        // plain remember, it is dropped on recreation, unlike the saveable navigation state.
        dlg = CrewDlg.Confirm(title, text, ok, danger, go)
    }

    val base = "/api/lists/$listId/crew"
    // Cache keys carry listId and the open id, so switching lists or jobs never shows another
    // one's data. A null path means nothing is requested for that key.
    val (crew, crewNote) = c.load("crew$listId", base)
    // The open job and what it rolls up to, pinned by id independently of the list.
    val (jobData, jobNote) = c.load("crewjob$listId:$jobId", jobId?.let { "$base/jobs/$it" })
    val (wdata, wageNote) = c.load("crewwk$listId:$personId", personId?.let { "$base/workers/$it" })
    // The log is only read while the History section is the one showing.
    val (history, historyNote) = c.load(
        "crewlog$listId",
        if (tab == "history" && jobId == null && personId == null) "$base/log" else null,
    )
    // The names materials were bought under, only while the Materials sub-list is open.
    val (matNames, _) = c.load("crewnames$listId", if (matOpen && jobId != null) "$base/materials/names" else null)
    val (myself, _) = c.load("crewme", "/api/me")
    val owner = o(myself?.get("user"))

    // Back steps out one level instead of leaving.
    val off: () -> Unit = {
        when {
            // Order matters: Materials sits over the open job, so it must close before jobId
            // clears, or back would skip the job page.
            matOpen -> matOpen = false
            jobId != null -> jobId = null
            personId != null -> personId = null
            else -> c.back()
        }
    }
    // The handler is on only while a job or worker page is open. At the top level, system back is
    // not caught here.
    BackHandler(enabled = jobId != null || personId != null, onBack = off)

    val role = s(crew?.get("role"))
    // Whether this person may write here.
    val roleWrites = role == "owner" || role == "editor"
    // The list's currency, or your own while it has none.
    val listCurRaw = s(crew?.get("cur"))
    // An empty currency counts as none, the same as a missing one.
    val listCur = if (listCurRaw.isNullOrEmpty()) CrewMath.myCur(owner) else listCurRaw
    val workers = jobjs(crew?.get("workers"))
    // Workers with no readable id all map to 0L, and for duplicate ids associateBy keeps the last
    // one.
    val byId = workers.associateBy { long_(it["id"]) ?: 0L }
    val jobs = jobjs(crew?.get("jobs"))
    // The server's date is preferred over the device's, so day-based views follow its calendar.
    // The fallback is ISO, for example "2024-03-07".
    val today = s(crew?.get("today")) ?: LocalDate.now().toString()
    // A job's own currency, or the list's.
    val curOf: (Map<String, Any?>?) -> String = { j ->
        val jobCur = s(j?.get("cur"))
        if (jobCur.isNullOrEmpty()) listCur else jobCur
    }
    // The open job, with its totals rolled up from the crew's rates.
    val jdata = o(jobData?.get("job"))?.let { CrewMath.localTotals(it, byId) }

    // This is checked before the plain job page because both need jobId. Otherwise the Materials
    // flag would never show.
    if (jobId != null && matOpen) {
        CrewMaterials(c, listId, jdata, jobNote, jobjs(matNames?.get("names")), roleWrites, curOf(jdata), off) { dlg = it }
    } else if (jobId != null) {
        CrewJobPage(
            c, listId, jdata, jobNote, byId, jobs, s(jobData?.get("today")) ?: today, roleWrites, curOf(jdata), prefs,
            off, { matOpen = true }, { id -> jobId = null; personId = id }, { dlg = it }, ::confirm, { jobId = null },
        )
    } else if (personId != null) {
        CrewWorkerPage(c, listId, wdata, wageNote, byId, jobs, roleWrites, listCur, curOf, off, { dlg = it }, ::confirm)
    } else {
        Page(if (list != null && list["name"] != null) list["name"].toString() else "Crew Pay", null, c.back, menu) {
            // Children get a wording that also names their parents as viewers.
            val who = if (owner?.get("kind") == "child") {
                "Crew pay · Only you, your parents and the grown-ups you share it with can see it"
            } else {
                "Crew pay · Only you and the grown-ups you share it with can see it"
            }
            Text(
                who, color = p.muted, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp).testTag("crew-who"),
            )

            if (truthy(list?.get("archived"))) {
                Box(Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 0.dp)) {
                    CrewBanner("This list is archived. It is hidden from home for everyone.")
                }
            }

            ErrLine(crewNote)
            // Nothing has come back yet and nothing has failed.
            if (crew == null && crewNote == null) Loading()

            Box(Modifier.padding(horizontal = 16.dp)) {
                CrewSeg(
                    listOf("jobs" to "Jobs", "crew" to "Crew", "history" to "History"),
                    tab, { "crew-tab-$it" },
                ) { tab = it }
            }
            // The section tabs show while loading, but the list under them waits for the crew
            // data.
            if (crew != null) {
                LazyColumn(
                    Modifier.fillMaxSize().testTag("crew-$tab"),
                    contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Jobs, Crew or History; the log loads only while History shows and nothing
                    // is open. Adding rows appear only for owner and editor roles.
                    crewTabContent(
                        jobs, roleWrites, curOf, prefs, listId, c, crew, workers, listCur, history, historyNote,
                        tabState, dlgState, jobState, personState,
                    )
                }
            }
        }
    }

    val close = { dlg = null }
    when (val d = dlg) {
        null -> {}
        is CrewDlg.Confirm -> CrewAsk(
            d.title, close, d.ok, d.danger,
            onOk = {
                close()
                c.act { d.run() }
            },
        ) {
            Text(d.text, color = p.muted)
        }
        is CrewDlg.JobForm -> {
            val listCurrency = s(crew?.get("list_currency"))
            CrewJobForm(
                c, listId, d.j, workers, today, CrewMath.myCurs(owner),
                if (listCurrency != null && CrewMath.isCurrency(listCurrency)) listCurrency else CrewMath.myCur(owner),
                curOf, close,
            ) { newId -> if (d.j == null && newId != null) jobId = newId }
        }
        is CrewDlg.DayPick -> CrewAsk("${CrewMath.dayLong(d.date)} · ${d.w["name"]}", close, null) {
            crewDayAsk(d, p, c, listId, jdata, close)
        }
        // The hours go in as the day cell (a queued write), like a tap on the week grid.
        is CrewDlg.Hours -> CrewHours(d.w, d.date, d.cur, close) { hours -> hoursAction(close, c, listId, jdata, d, hours) }
        is CrewDlg.AddDay -> if (jdata != null) CrewAddDay(c, listId, jdata, crew, byId, d.date, close)
        is CrewDlg.CopyDay -> if (jdata != null) CrewCopyDay(c, listId, jdata, byId, d.date, d.prevDate, today, close)
        is CrewDlg.Line -> CrewLineForm(
            c, listId, d.kind, d.job, d.workers, d.line, jobs, today, curOf, listCur, close, ::confirm,
        )
        is CrewDlg.Pay -> if (jdata != null) CrewPaySheet(
            c, listId, jdata, byId, s(jobData?.get("today")) ?: today, d.only, d.part, curOf(jdata), close,
        )
        is CrewDlg.Close -> if (jdata != null) CrewCloseSheet(c, listId, jdata, curOf(jdata), close)
        is CrewDlg.Material -> CrewMatEdit(c, listId, d.m, jobjs(matNames?.get("names")), curOf(jdata), close, ::confirm)
        is CrewDlg.WorkerForm -> CrewWorkerForm(c, listId, d.w, s(crew?.get("pay_by")) ?: "day", listCur, close)
        is CrewDlg.Rate -> CrewRateForm(c, listId, d.w, d.fix, s(wdata?.get("today")) ?: today, listCur, close)
        is CrewDlg.Remove -> CrewRemove(c, listId, d.w, d.rec, close) {
            // After a removal the worker page closes and the Crew section shows, so the view does
            // not land on a worker that is gone.
            personId = null
            tab = "crew"
        }
        is CrewDlg.Currency -> CrewCurrencyPick(c, listId, s(crew?.get("list_currency")), close)
    }
}
