package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import java.time.LocalDate

private fun switchSide(
    toEnd: Boolean,
    state: MutableState<DatePickRules.St>,
    awaitingEnd: MutableState<Boolean>,
    defaultDate: MutableState<LocalDate>,
    startDate: MutableState<LocalDate?>,
    message: MutableState<String?>,
    closed: MutableState<Boolean>
) {
    switchTo(state, awaitingEnd, defaultDate, startDate, message, closed, toEnd)
}

private fun pickStep(
    step: DatePickRules.Step,
    state: MutableState<DatePickRules.St>,
    closed: MutableState<Boolean>,
    message: MutableState<String?>
) {
    writeState(state, readState(state).copy(step = step))
    // Changing step reopens the picker and clears any message.
    setClosed(closed, false)
    setMessage(message, null)
}

@Composable
private fun RowScope.monthTile(
    i: Int,
    date: LocalDate,
    req: DatePick.Req,
    shape: Shape,
    color: Color,
    state: MutableState<DatePickRules.St>,
    awaitingEnd: MutableState<Boolean>,
    defaultDate: MutableState<LocalDate>,
    startDate: MutableState<LocalDate?>,
    message: MutableState<String?>
) {
    // Tile index 0 is month 1; MS and MON are read by the 0-based index.
    val m = i + 1
    val label = DatePickRules.MS[i]
    val sub = DatePickRules.MON[i]
    val selected = m == readState(state).m
    val enabled = DatePickRules.monthOk(m, date, req.hi)
    Tile(
        label = label,
        subLabel = sub,
        selected = selected,
        enabled = enabled,
        shape = shape,
        color = color,
        tag = "dp-m-$m",
    ) {
        val st = DatePickRules.pickMonth(readState(state), m, req.monthOnly)
        val next = if (req.range && readAwaitingEnd(awaitingEnd)) {
            // For the end of a range, the year is recomputed from the chosen month rather than
            // kept from the start.
            st.copy(y = DatePickRules.endYear(m, st.y, date))
        } else st
        commitPick(date, req, state, awaitingEnd, defaultDate, startDate, next)
        setMessage(message, null)
    }
}

@Composable
private fun RowScope.dayTile(
    i: Int,
    req: DatePick.Req,
    date: LocalDate,
    shape: Shape,
    color: Color,
    state: MutableState<DatePickRules.St>,
    awaitingEnd: MutableState<Boolean>,
    defaultDate: MutableState<LocalDate>,
    startDate: MutableState<LocalDate?>,
    message: MutableState<String?>
) {
    val d = i + 1
    val label = "$d"
    val sub = "${DatePickRules.wdayName(readState(state).y, readState(state).m, d)} ${DatePickRules.MON[readState(state).m - 1]} $d"
    val selected = d == readState(state).d
    // While awaiting the end of a range, the check also takes the shown year; otherwise it takes
    // only month and day.
    val enabled = if (req.range && readAwaitingEnd(awaitingEnd)) {
        DatePickRules.dayOkIn(readState(state).y, readState(state).m, d, date, req.hi)
    } else {
        DatePickRules.dayOk(readState(state).m, d, date, req.hi)
    }
    Tile(
        label = label,
        subLabel = sub,
        selected = selected,
        enabled = enabled,
        shape = shape,
        color = color,
        tag = "dp-d-$d",
    ) {
        commitPick(date, req, state, awaitingEnd, defaultDate, startDate, DatePickRules.pickDay(readState(state), d))
        setMessage(message, null)
    }
}

private fun yearEnabled(
    date: LocalDate,
    req: DatePick.Req,
    state: MutableState<DatePickRules.St>,
    year: Int
): Boolean =
    DatePickRules.yearOk(year, readState(state).m, readState(state).d, date, req.hi, req.monthOnly)

private fun pickYearAt(
    req: DatePick.Req,
    state: MutableState<DatePickRules.St>,
    date: LocalDate,
    awaitingEnd: MutableState<Boolean>,
    defaultDate: MutableState<LocalDate>,
    startDate: MutableState<LocalDate?>,
    message: MutableState<String?>,
    closed: MutableState<Boolean>,
    year: Int
) {
    // The state is committed even when pickYear returns an error; only an error-free pick advances
    // or closes.
    val (st, error) = DatePickRules.pickYear(readState(state), year, req.monthOnly)
    commitPick(date, req, state, awaitingEnd, defaultDate, startDate, st)
    setMessage(message, error)
    if (error == null) {
        // In a range, a finished start date moves on to picking the end date.
        if (req.range && !readAwaitingEnd(awaitingEnd)) {
            setAwaitingEnd(awaitingEnd, true)
            // End picking restarts from the stored start date, or from the default date when no
            // start is stored.
            writeState(state, DatePickRules.init(readStartDate(startDate) ?: readDefaultDate(defaultDate)))
            // This replaces the null message set just above.
            setMessage(message, "Start set. Now the end date.")
        } else {
            setClosed(closed, true)
        }
    }
}

private fun pickToday(
    today: LocalDate,
    date: LocalDate,
    req: DatePick.Req,
    message: MutableState<String?>,
    state: MutableState<DatePickRules.St>,
    awaitingEnd: MutableState<Boolean>,
    defaultDate: MutableState<LocalDate>,
    startDate: MutableState<LocalDate?>
) {
    // Today must lie within date and req.hi, both ends inclusive.
    if (today >= date && today <= req.hi) {
        val step = readState(state).step
        // The current step is kept, so the view does not jump when the date is replaced.
        commitPick(date, req, state, awaitingEnd, defaultDate, startDate, DatePickRules.init(today).copy(step = step))
        setMessage(message, null)
        return
    }
    setMessage(message, "Today is outside this range")
}

@Composable
private fun TileGrid(
    n: Int,
    cols: Int,
    gap: Dp,
    tile: @Composable RowScope.(i: Int) -> Unit
) {
    // Three-column grids get just enough rows; other grids always get six.
    val rowCount = if (cols == 3) (n + cols - 1) / cols else 6
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        for (r in 0 until rowCount) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                for (cIdx in 0 until cols) {
                    val i = r * cols + cIdx
                    if (i < n) {
                        tile(i)
                    } else {
                        // The spacer takes a weight-1 share of the row in place of a missing tile,
                        // so a partial row keeps its cells in place.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
