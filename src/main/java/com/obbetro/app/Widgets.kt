/*
 * Keeps the app's Glance home-screen widgets in step with the repo's data and supplies the shared
 * pieces they draw with. refreshAll may first fetch trips, today and the assigned lists through
 * the repo, throttled by lastFetch, and then calls redraw, which bumps rev and asks each widget
 * class to update. The data helpers (todayRows, listView, pickable, myTripLists) read responses
 * through peek and turn loose JSON maps into Row0 rows or a ListView state. The link from each
 * list widget to its list lives in a private SharedPreferences file keyed by widget id. The
 * top-level part holds the day/night palette, the click actions that launch MainActivity with
 * distinct intents, and the small composables for headers, rows and cards.
 */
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
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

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
            // All four must hold. hasAny looks only at Today and List widgets, so with just
            // QuickAdd or Vault widgets placed nothing is fetched. The test is strictly greater:
            // calls at 0 ms and 8000 ms fetch once, while a call at 10001 ms fetches again. Every
            // call still reaches redraw.
            if (fetch && app.session.signedIn && hasAny(c) && now - lastFetch > 10_000) {
                // Stamped before the requests, so a second call inside the window skips fetching
                // even if this one fails.
                lastFetch = now
                // This outer runCatching keeps a failed /api/today from cancelling the redraw,
                // though it does stop the list fetches after it. The inner runCatching calls let
                // one failed trip or list request leave the rest running.
                runCatching {
                    // Trip scope first.
                    runCatching { app.repo.get("/api/trips/active") }
                    if (ids(c, TodayWidgetReceiver::class.java).isNotEmpty())
                        app.repo.get("/api/today")
                    // List ids assigned to placed List widgets. Unassigned widgets (0) are
                    // dropped, and the set means two widgets on one list fetch it once.
                    val listIds = ids(c, ListWidgetReceiver::class.java)
                        .map { listFor(c, it) }.filter { it > 0 }.toSet()
                    if (listIds.isNotEmpty()) {
                        // The summary is refreshed as well, because listView reads each list's
                        // lock state from it.
                        runCatching { app.repo.get("/api/lists") }
                        listIds.forEach {
                            runCatching { app.repo.get("/api/lists/$it") }
                        }
                    }
                }
            }
            // Runs whether the fetch was skipped, throttled or failed.
            redraw(c)
        }

    /** Repaint every widget. */
    suspend fun redraw(c: Context) {
        // Incremented before any widget updates, so anything collecting rev sees a change on every
        // call, even if updateAll throws.
        rev.value++
        runCatching {
            // One runCatching covers all four updates, so a throw in one skips the ones after it
            // for this call.
            TodayWidget().updateAll(c)
            ListWidget().updateAll(c)
            QuickAddWidget().updateAll(c)
            VaultWidget().updateAll(c)
        }
    }

    /**
     * Ids of the placed instances of the given receiver class; an empty list when none are on the
     * home screen.
     */
    internal fun ids(c: Context, r: Class<*>): List<Int> =
        AppWidgetManager.getInstance(c).getAppWidgetIds(ComponentName(c, r)).toList()

    internal fun hasAny(c: Context): Boolean =
        ids(c, TodayWidgetReceiver::class.java).isNotEmpty() ||
            ids(c, ListWidgetReceiver::class.java).isNotEmpty()

    // ---- List-widget ↔ list assignment (local store) ----

    private fun sp(c: Context) = c.getSharedPreferences("at_widgets", Context.MODE_PRIVATE)

    /**
     * Returns 0 when no list has been assigned to this widget, and callers treat 0 as unassigned.
     */
    fun listFor(c: Context, appWidgetId: Int): Long =
        sp(c).getLong("list_$appWidgetId", 0L)

    fun setList(c: Context, appWidgetId: Int, listId: Long) {
        sp(c).edit().putLong("list_$appWidgetId", listId).apply()
    }

    /**
     * Removes the assignments of the given widget ids in one batched edit. apply writes in the
     * background.
     */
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
        // When uid is null the set is empty. needsTrip then returns true for every grocery list,
        // so all grocery rows become start-trip rows.
        val uid = app.session.uid ?: return emptySet()
        // Only trips whose shopper_id equals uid and whose ended_at is absent or null contribute
        // their list_ids. Duplicates across trips collapse in the set.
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
        long_(l?.get("id"))?.let { s(l?.get("kind")) == "grocery" && it !in trips } == true

    /** Trip scope changed: reset the fetch throttle and repaint. */
    fun tripsChanged(c: Context) { lastFetch = 0L; refreshAll(c, fetch = false) }

    /**
     * Returns null when signed out, which callers turn into empty rows or Missing. Otherwise it
     * hands back whatever repo.peek has for the path.
     */
    private suspend fun peek(c: Context, path: String): Map<String, Any?>? {
        val app = c.applicationContext as AtApp
        if (!app.session.signedIn) return null
        return app.repo.peek(path)
    }

    /**
     * One widget row. listId and shop choose the tap action in ItemLine and SmallLine: a shop row
     * starts a trip instead of ticking the item.
     */
    data class Row0(
        val id: Long, val text: String, val checked: Boolean,
        val color: String?, val sub: String?,
        val listId: Long = 0, val shop: Boolean = false,
        // Time (or list-name fallback) and estimated minutes.
        val meta: String? = null, val est: Long = 0,
    )

    suspend fun todayRows(c: Context): List<Row0> {
        /**
         * With no today data, or when signed out, the widget gets no rows.
         */
        val d = peek(c, "/api/today") ?: return emptyList()
        val myTrips = myTripLists(c)
        /**
         * The earlier groups come before today's groups. A group whose list has a truthy locked
         * flag is dropped with all its items.
         */
        return ((a(d["earlier"]) ?: emptyList()) +
                (a(d["groups"]) ?: emptyList()))
            .mapNotNull { o(it) }
            .filter { !truthy(o(it["list"])?.get("locked")) }
            .flatMap { g ->
                val l = o(g["list"])
                (a(g["items"]) ?: emptyList()).mapNotNull { o(it) }.map { item ->
                    val ms = s(item["due_at"])?.let(Offline::parseIsoMs)
                    // For example, an item due at 14:30 local time shows meta "2:30 PM", or
                    // "14:30" when WhenParser.h24 is set. Without a parseable due_at the meta
                    // falls back to the list's name. The color comes from edge, and shop is true
                    // only for a grocery list outside my active trips.
                    Row0(
                        long_(item["id"]) ?: 0, item["text"].toString(),
                        truthy(item["checked"]),
                        edge(l), l?.get("name")?.toString(),
                        long_(l?.get("id")) ?: 0, needsTrip(l, myTrips),
                        ms?.let {
                            // A new formatter is built for each row. Locale.US keeps the AM/PM
                            // marker in English, and the device's default time zone applies.
                            SimpleDateFormat(
                                if (WhenParser.h24) "HH:mm" else "h:mm a",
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
        l?.get("color")?.toString()?.trim(*charArrayOf(' '))?.takeIf { it.startsWith("#") }
            ?: when (l?.get("kind")?.toString()?.trim(*charArrayOf(' '))) {
                "grocery" -> "#6D28D9"
                "todo" -> "#0E7490"
                "chores" -> "#BE185D"
                "crew" -> "#92400E"
                "shifts" -> "#047857"
                "vacation" -> "#0369A1"
                "binder" -> "#1D4ED8"
                else -> "#8B5CF6"
            }

    // ---- picker (List widget) ----

    /** Pickable lists (fresh, else cache), one per id; binder, vacation and locked lists left out. */
    suspend fun pickable(c: Context, fresh: Boolean): List<Map<String, Any?>> {
        // When fresh is set a network fetch is tried first, and a failure falls back to the cached
        // summary. With no cache either, the picker gets an empty list.
        val app = c.applicationContext as AtApp
        val d = (if (fresh) runCatching { app.repo.get("/api/lists") }.getOrNull() else null)
            ?: (app.repo.peek("/api/lists") ?: return emptyList())
        return ((a(d["lists"]) ?: emptyList()) +
                (a(d["shared_with_me"]) ?: emptyList()))
            .mapNotNull { o(it) }
            .filter {
                // Kind is compared exactly, so a list whose kind has stray spaces is not excluded.
                // distinctBy keeps the first entry per id, so a list in both "lists" and
                // "shared_with_me" keeps its own-list copy.
                s(it["kind"]) != "binder" && s(it["kind"]) != "vacation" &&
                    !truthy(it["locked"]) && !truthy(it["lock_on"])
            }
            .distinctBy { long_(it["id"]) }
    }

    /**
     * The four states a List widget can draw.
     */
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
        // An id of 0 or below means no list is assigned to the widget.
        if (id <= 0) return ListView.None
        // Lock state from the lists summary first.
        val summary = peek(c, "/api/lists")?.let { lists ->
            (a(lists["lists"]) ?: emptyList()) +
                (a(lists["shared_with_me"]) ?: emptyList())
        }?.mapNotNull { o(it) }?.firstOrNull { long_(it["id"]) == id }
        // A lock flag in the summary wins even when detail data is cached for the list.
        if (summary != null &&
            (truthy(summary["locked"]) ||
                truthy(summary["lock_on"]))) return ListView.Locked
        // Without detail but with a summary entry, the widget shows the list's name and no items.
        // With neither, it shows Missing.
        val d = peek(c, "/api/lists/$id")
            ?: summary?.let { return ListView.Rows(it["name"].toString(), emptyList()) }
            ?: return ListView.Missing
        val l = o(d["list"])
        // The detail response is checked for lock flags at its top level, not inside its "list"
        // object.
        if (truthy(d["lock_on"]) || truthy(d["locked"]))
            return ListView.Locked
        val myTrips = myTripLists(c)
        val shop = needsTrip(l, myTrips)
        // Only unchecked items are shown, each with the list's edge color, no sub, the list's id
        // and the same shop flag. The name falls back to "List" when the detail lacks one.
        return ListView.Rows(
            l?.get("name")?.toString() ?: "List",
            (a(d["items"]) ?: emptyList())
                .mapNotNull { o(it) }
                .filter { !truthy(it["checked"]) }
                .map {
                    Row0(
                        long_(it["id"]) ?: 0, it["text"].toString(), false,
                        edge(l), null, id, shop,
                    )
                },
            s(l?.get("kind")), edge(l),
        )
    }
}

// Day/night palette.
private val BG = dn(0xFFFFFFFFL, 0xFF1A2150L)
/**
 * Each palette entry pairs a day color with a night color through dn.
 */
internal val TXT = dn(0xFF0B1533L, 0xFFF4F6FFL)
internal val MUTED: ColorProvider = dn(0xFF4A5680L, 0xFFA9B1E0L)
private val FRAME = dn(0xFF8E9BC4L, 0xFF9AA3C7L)
private val ACCENT = dn(0xFF0A774AL, 0xFFC8F135L)
private val SUB = dn(0xFF0369A1L, 0xFF22E3FFL)
internal val ON_ACCENT = dn(0xFFFFFFFFL, 0xFF0B1120L) // contrasting label on a filled accent

/**
 * Uses the same color by day and by night.
 */
internal val INK = dn(0xFF0B1120L, 0xFF0B1120L)

// Action parameter carrying the id of the item to tick.
val ItemKey = ActionParameters.Key<Long>("item")

/**
 * Builds a day/night provider from two ARGB longs. The 0xFF top byte makes each color opaque.
 */
private fun dn(day: Long, night: Long) = ColorProvider(day = Color(day), night = Color(night))

// Per-list colour: the same swatch for day and night; falls back to violet if the hex can't be parsed.
internal fun solid(hex: String?): ColorProvider {
  // A null hex uses the violet default string. An unparseable one, such as "#12", lands on the
  // same violet through getOrDefault.
  val c = runCatching { Color(android.graphics.Color.parseColor(hex ?: "#8B5CF6")) }.getOrDefault(Color(0xFF8B5CF6L))
  return ColorProvider(day = c, night = c)
}

// Quick-add. A per-list data URI keeps each list's PendingIntent distinct, since extras alone don't.
internal fun quickAdd(listId: Long = 0L) = actionStartActivity(Intent()
  .setComponent(ComponentName("com.obbetro.app", "com.obbetro.app.MainActivity"))
  .setAction("com.obbetro.app.QUICK_ADD").apply {
    if (listId > 0) putExtra("list", listId).data = Uri.parse("obbetro-widget://add/$listId")
  })

// Start a shopping trip for this list in the app.
private fun startTrip(listId: Long) = actionStartActivity(Intent()
  .setComponent(ComponentName("com.obbetro.app", "com.obbetro.app.MainActivity"))
  .setAction("com.obbetro.app.START_TRIP")
  .putExtra("list", listId)
  .setData(Uri.parse("obbetro-widget://trip/$listId")))

// Header: app mark + bold title + small-caps sub (both open), optional filled add button on the right.
@Composable
internal fun Header(title: String, sub: String, open: Action, add: Action?) {
  // The mark and the title column share the open action, so a tap on either opens the same target.
  Row(GlanceModifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
    Image(provider = ImageProvider(R.drawable.widget_mark), contentDescription = "Listly",
      modifier = GlanceModifier.size(26.dp).clickable(open))
    Spacer(GlanceModifier.width(10.dp))
    Column(GlanceModifier.defaultWeight().clickable(open)) {
      Text(title, style = TextStyle(color = TXT, fontSize = 17.sp, fontWeight = FontWeight.Bold), maxLines = 1)
      Text(sub.uppercase(), style = TextStyle(color = SUB, fontSize = 10.sp, fontWeight = FontWeight.Bold))
    }
    // The filled "+" box is drawn only when an add action is given. Otherwise the title column
    // takes the full width.
    if (add != null) {
      Box(GlanceModifier.size(34.dp).background(ACCENT).cornerRadius(6.dp).clickable(add), contentAlignment = Alignment.Center) {
        Text("+", style = TextStyle(color = ON_ACCENT, fontSize = 20.sp, fontWeight = FontWeight.Bold))
      }
    }
  }
}

// Item row: the box ticks the item (or starts a trip for shopping rows), then the text and optional meta.
@Composable
internal fun ItemLine(r: Widgets.Row0) {
  Row(GlanceModifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
    // The box shows the ticked image for checked rows. A tap on a shop row starts a trip for its
    // list; any other tap runs TickAction with the row's id under ItemKey.
    Image(provider = ImageProvider(if (r.checked) R.drawable.widget_box_on else R.drawable.widget_box),
      contentDescription = if (r.checked) "Done" else "Tick",
      modifier = GlanceModifier.size(26.dp).clickable(if (r.shop) startTrip(r.listId) else actionRunCallback<TickAction>(actionParametersOf(ItemKey to r.id))))
    Spacer(GlanceModifier.width(12.dp))
    // defaultWeight lets the text take the spare width and keeps the meta at the right edge.
    // Checked rows are muted and struck through.
    Text(r.text, GlanceModifier.defaultWeight(), TextStyle(color = if (r.checked) MUTED else TXT, fontSize = 15.sp, fontWeight = FontWeight.Bold, textDecoration = if (r.checked) TextDecoration.LineThrough else TextDecoration.None), maxLines = 1)
    (r.meta ?: r.sub)?.let {
      // The meta is preferred over sub, and nothing here is drawn when both are null. The diamond
      // takes the row's own color through solid.
      Spacer(GlanceModifier.width(8.dp))
      Text("◆", style = TextStyle(color = solid(r.color), fontSize = 11.sp))
      Spacer(GlanceModifier.width(6.dp))
      Text(it, style = TextStyle(color = MUTED, fontSize = 13.sp), maxLines = 1)
    }
  }
}

// Small-grid row: box(18dp) + text only; the box ticks the item (or starts a trip for shopping rows).
@Composable
internal fun SmallLine(r: Widgets.Row0) {
  Row(GlanceModifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
    // Always draws the empty box whatever the row's checked state, and taps are routed the same
    // way as in ItemLine.
    Image(provider = ImageProvider(R.drawable.widget_box), contentDescription = "Tick",
      modifier = GlanceModifier.size(18.dp).clickable(if (r.shop) startTrip(r.listId) else actionRunCallback<TickAction>(actionParametersOf(ItemKey to r.id))))
    Spacer(GlanceModifier.width(6.dp))
    Text(r.text, style = TextStyle(color = TXT, fontSize = 15.sp), maxLines = 1)
  }
}

// Shell: full-size column on the nine-patch card background.
@Composable
internal fun Card(modifier: GlanceModifier = GlanceModifier, pad: Dp = 14.dp, content: @Composable ColumnScope.() -> Unit) =
  Column(modifier.fillMaxSize().background(ImageProvider(R.drawable.widget_card)).padding(pad), content = content)

// Minutes as "1h 5m", "2h" or "45m".
internal fun fmtMin(m: Long) = if (m >= 60) "${m / 60}h" + (if (m % 60 > 0) " ${m % 60}m" else "") else "${m}m"

// Muted note; clickable only when there's something to open.
@Composable
internal fun Note(s: String, action: Action? = null) = Text(s, if (action != null) GlanceModifier.clickable(action) else GlanceModifier, TextStyle(color = MUTED, fontSize = 14.sp))

/**
 * Appends url to the fixed base address, or uses the base alone when url is null. setClassName
 * sends the view intent to MainActivity and not to a browser.
 */
internal fun openApp(url: String? = null) = actionStartActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://listly.example/" + (url ?: ""))).apply {
  setClassName("com.obbetro.app", "com.obbetro.app.MainActivity")
})

// Voice add; its own data URI keeps this PendingIntent distinct from quick-add's.
internal fun voiceAdd() = actionStartActivity(Intent()
  .setComponent(ComponentName("com.obbetro.app", "com.obbetro.app.MainActivity"))
  .setAction("com.obbetro.app.VOICE_ADD")
  .setData(Uri.parse("obbetro-widget://voice")))

// Kind label in caps.
internal fun kindCaps(k: String?) = when (k) { "todo" -> "TO-DO"; "grocery" -> "GROCERY"; "chores" -> "CHORES"; "shifts" -> "SHIFTS"; "crew" -> "CREW"; else -> k?.uppercase() ?: "LIST" }
