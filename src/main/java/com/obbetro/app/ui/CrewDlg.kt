/*
 * A sealed hierarchy means a when expression over CrewDlg must cover every subclass, so adding a
 * dialog kind here forces each such match to handle it.
 */
package com.obbetro.app.ui

// The crew page's dialogs, one kind per class.
internal sealed class CrewDlg {
    /**
     * Currency and Close are singletons that carry no data, so they are matched by identity.
     */
    object Currency : CrewDlg()
    class DayPick(val w: Map<String, Any?>, val date: String, val u: Long) : CrewDlg()
    class Hours(val w: Map<String, Any?>, val date: String, val cur: Long) : CrewDlg()
    class Pay(val only: Long?, val part: Boolean) : CrewDlg()
    object Close : CrewDlg()
    /**
     * run is a suspending lambda, so it can only be invoked from a coroutine.
     */
    class Confirm(val title: String, val text: String, val ok: String, val danger: Boolean, val run: suspend () -> Unit) : CrewDlg()
    class WorkerForm(val w: Map<String, Any?>?) : CrewDlg()
    class Rate(val w: Map<String, Any?>, val fix: Map<String, Any?>?) : CrewDlg()
    class Remove(val w: Map<String, Any?>, val rec: Map<String, Any?>) : CrewDlg()
    class JobForm(val j: Map<String, Any?>?) : CrewDlg()
    class Line(val kind: String, val job: Map<String, Any?>?, val workers: List<Map<String, Any?>>, val line: Map<String, Any?>?) : CrewDlg()
    class Material(val m: Map<String, Any?>) : CrewDlg()
    class AddDay(val date: String) : CrewDlg()
    class CopyDay(val date: String, val prevDate: String) : CrewDlg()
}
