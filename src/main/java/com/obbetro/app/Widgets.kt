package com.obbetro.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.glance.appwidget.updateAll
import com.obbetro.shared.Offline
import com.obbetro.shared.WhenParser
import com.obbetro.shared.a
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Home-screen widgets: repaint from the repo's data, refresh in the background.
 */
object Widgets {

    /** Bumped on every redraw. */
    val rev = MutableStateFlow(0)
    @Volatile private var lastFetch = 0L

    /**
     * Redraw all widgets; when [fetch] (default) and signed in, first refresh the
     * active trips, /api/today and the assigned lists, at most once per 10 s.
     */
    fun refreshAll(c: Context, fetch: Boolean = true): Job =
        CoroutineScope(Dispatchers.Default).launch {
            val app = c.applicationContext as AtApp
            val now = System.currentTimeMillis()
            if (fetch && app.session.signedIn && hasAny(c) && now - lastFetch > 10_000) {
                lastFetch = now
                runCatching {
                    // Trip scope first.
                    runCatching { app.repo.get("/api/trips/active") }
                    if (ids(c, TodayWidgetReceiver::class.java).isNotEmpty())
                        app.repo.get("/api/today")
                    val listIds = ids(c, ListWidgetReceiver::class.java)
                        .map { listFor(c, it) }.filter { it > 0 }.toSet()
                    if (listIds.isNotEmpty()) {
                        runCatching { app.repo.get("/api/lists") }
                        listIds.forEach {
                            runCatching { app.repo.get("/api/lists/$it") }
                        }
                    }
                }
            }
            redraw(c)
        }

    /** Repaint every widget. */
    suspend fun redraw(c: Context) {
        rev.value++
        runCatching {
            TodayWidget().updateAll(c)
            ListWidget().updateAll(c)
            QuickAddWidget().updateAll(c)
            VaultWidget().updateAll(c)
        }
    }

    internal fun ids(c: Context, r: Class<*>): List<Int> =
        AppWidgetManager.getInstance(c).getAppWidgetIds(ComponentName(c, r)).toList()

    internal fun hasAny(c: Context): Boolean =
        ids(c, TodayWidgetReceiver::class.java).isNotEmpty() ||
            ids(c, ListWidgetReceiver::class.java).isNotEmpty()

    // ---- List-widget ↔ list assignment (local store) ----

    private fun sp(c: Context) = c.getSharedPreferences("at_widgets", Context.MODE_PRIVATE)

    fun listFor(c: Context, appWidgetId: Int): Long =
        sp(c).getLong("list_$appWidgetId", 0L)

    fun setList(c: Context, appWidgetId: Int, listId: Long) {
        sp(c).edit().putLong("list_$appWidgetId", listId).apply()
    }

    fun forget(c: Context, ids: IntArray) {
        val ed = sp(c).edit()
        ids.forEach { ed.remove("list_$it") }
        ed.apply()
    }

    // ---- data peeks ----

    /**
     * Lists in the signed-in user's own active, not yet ended trips.
     */
    suspend fun myTripLists(c: Context): Set<Long> {
        val app = c.applicationContext as AtApp
        val uid = app.session.uid ?: return emptySet()
        val d = peek(c, "/api/trips/active")
        return (a(d?.get("trips")) ?: emptyList())
            .mapNotNull { o(it) }
            .filter { long_(it["shopper_id"]) == uid && it["ended_at"] == null }
            .flatMap { a(it["list_ids"]) ?: emptyList() }
            .mapNotNull { long_(it) }
            .toSet()
    }

    /** A grocery list that isn't in one of my active trips. */
    fun needsTrip(l: Map<String, Any?>?, trips: Set<Long>): Boolean =
        long_(l?.get(""))?.let { s(l?.get("kind")) == "grocery" && it !in trips } == true

    /** Trip scope changed: reset the fetch throttle and repaint. */
    fun tripsChanged(c: Context) { lastFetch = 0L; refreshAll(c, fetch = false) }

    private suspend fun peek(c: Context, path: String): Map<String, Any?>? {
        val app = c.applicationContext as AtApp
        if (!app.session.signedIn) return null
        return app.repo.peek(path)
    }

    data class Row0(
        val id: Long, val text: String, val checked: Boolean,
        val color: String?, val sub: String?,
        val listId: Long = 0, val shop: Boolean = false,
        // Time (or list-name fallback) and estimated minutes.
        val meta: String? = null, val est: Long = 0,
    )

    suspend fun todayRows(c: Context): List<Row0> {
        val d = peek(c, "/api/today") ?: return emptyList()
        val myTrips = myTripLists(c)
        return ((a(d["earlier"]) ?: emptyList()) +
                (a(d["groups"]) ?: emptyList()))
            .mapNotNull { o(it) }
            .filter { !truthy(o(it["list"])?.get("locked")) }
            .flatMap { g ->
                val l = o(g["list"])
                (a(g["items"]) ?: emptyList()).mapNotNull { o(it) }.map { item ->
                    val ms = s(item[""])?.let(Offline::parseIsoMs)
                    Row0(
                        long_(item[""]) ?: 0, item["text"].toString(),
                        truthy(item["checked"]),
                        edge(l), l?.get("name")?.toString(),
                        long_(l?.get("")) ?: 0, needsTrip(l, myTrips),
                        ms?.let {
                            SimpleDateFormat(
                                if (WhenParser.h24) "" else "",
                                Locale.US,
                            ).format(Date(it))
                        } ?: l?.get("name")?.toString(),
                        long_(item["estimate_min"]) ?: 0,
                    )
                }
            }
    }

    /** The list's own "#" color, else a color per list kind. */
    fun edge(l: Map<String, Any?>?): String =
        l?.get("color")?.toString()?.trim(*charArrayOf())?.takeIf { it.startsWith("#") }
            ?: when (l?.get("kind")?.toString()?.trim(*charArrayOf())) {
                "grocery" -> ""
                "todo" -> ""
                "chores" -> ""
                "crew" -> ""
                "shifts" -> ""
                "vacation" -> ""
                "binder" -> ""
                else -> ""
            }

    // ---- picker (List widget) ----

    /** Pickable lists (fresh, else cache), one per id; binder, vacation and locked lists left out. */
    suspend fun pickable(c: Context, fresh: Boolean): List<Map<String, Any?>> {
        val app = c.applicationContext as AtApp
        val d = (if (fresh) runCatching { app.repo.get("/api/lists") }.getOrNull() else null)
            ?: (app.repo.peek("/api/lists") ?: return emptyList())
        return ((a(d["lists"]) ?: emptyList()) +
                (a(d["shared_with_me"]) ?: emptyList()))
            .mapNotNull { o(it) }
            .filter {
                s(it["kind"]) != "binder" && s(it["kind"]) != "vacation" &&
                    !truthy(it["locked"]) && !truthy(it["lock_on"])
            }
            .distinctBy { long_(it[""]) }
    }

    sealed interface ListView {
        data class Rows(
            val name: String, val rows: List<Row0>,
            val kind: String? = null, val color: String = "",
        ) : ListView
        object None : ListView     // no list picked
        object Locked : ListView   // list is locked
        object Missing : ListView  // nothing known about the list
    }

    suspend fun listView(c: Context, id: Long): ListView {
        if (id <= 0) return ListView.None
        // Lock state from the lists summary first.
        val summary = peek(c, "/api/lists")?.let { lists ->
            (a(lists["lists"]) ?: emptyList()) +
                (a(lists["shared_with_me"]) ?: emptyList())
        }?.mapNotNull { o(it) }?.firstOrNull { long_(it[""]) == id }
        if (summary != null &&
            (truthy(summary["locked"]) ||
                truthy(summary["lock_on"]))) return ListView.Locked
        val d = peek(c, "/api/lists/$id")
            ?: summary?.let { return ListView.Rows(it["name"].toString(), emptyList()) }
            ?: return ListView.Missing
        val l = o(d["list"])
        if (truthy(d["lock_on"]) || truthy(d["locked"]))
            return ListView.Locked
        val myTrips = myTripLists(c)
        val shop = needsTrip(l, myTrips)
        return ListView.Rows(
            l?.get("name")?.toString() ?: "List",
            (a(d["items"]) ?: emptyList())
                .mapNotNull { o(it) }
                .filter { !truthy(it["checked"]) }
                .map {
                    Row0(
                        long_(it[""]) ?: 0, it["text"].toString(), false,
                        edge(l), null, id, shop,
                    )
                },
            s(l?.get("kind")), edge(l),
        )
    }
}
