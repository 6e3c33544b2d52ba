/*
 * Draws a Glance home-screen widget for one app-widget id. provideGlance first maps the GlanceId
 * to the platform widget id, loads a first ListView for it, and builds an intent that reopens
 * WidgetConfigActivity for that same id. Inside provideContent the view is reloaded each time
 * Widgets.rev changes. The content first checks the signed-in flag, then branches on the ListView
 * subtype: rows, locked, missing, or anything else.
 */
package com.obbetro.app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/**
 * Home-screen list widget, bound to the List picked in WidgetConfigActivity.
 * Shows a stripe in the List's colour, then the List's kind, name, as many
 * rows as fit and "+N More". Tap opens that List; Locked, Missing and
 * unpicked Lists show their own notes.
 */
class ListWidget : GlanceAppWidget() {

    /**
     * Exact mode makes LocalSize report the widget's actual size, and the row budget further down
     * is computed from that height.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Any failure in the lookup becomes 0, and that 0 is then used for the List lookup and the
        // pick intent alike.
        val appWidgetId = runCatching { GlanceAppWidgetManager(context).getAppWidgetId(id) }.getOrDefault(0)
        val app = context.applicationContext as AtApp
        val initial = load(app, context, appWidgetId)
        // The per-id data URI makes pick intents for different widgets unequal under
        // Intent.filterEquals, because extras alone do not count for that comparison.
        val pickIntent = Intent(context, WidgetConfigActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            .setData(Uri.parse("obbetro-widget://pick/$appWidgetId"))
        val picker = actionStartActivity(pickIntent)

        provideContent {
            // Widgets.rev is used only as a change signal here; its value is never read beyond
            // keying produceState.
            val rev by Widgets.rev.collectAsState()
            // produceState starts from the view loaded before composition and re-runs load
            // whenever rev changes, so the widget refreshes after each bump without rebuilding
            // provideGlance.
            val view by produceState(initial, rev) { value = load(app, context, appWidgetId) }
            // The signed-in flag and listId are read directly on each composition rather than
            // observed, so they update only when something else recomposes.
            val signedIn = app.session.signedIn
            val listId = Widgets.listFor(context, appWidgetId)

            Card(pad = 0.dp) {
                if (!signedIn) {
                    // When signed out the panel shows no List data, only the way to sign in.
                    Column(GlanceModifier.padding(14.dp), content = ComposableSingletonsWidgets.`lambda-4`)
                } else when (val v = view) {
                    is Widgets.ListView.Rows -> {
                        // Colour stripe in the List's colour above the panel
                        Row(GlanceModifier.fillMaxWidth().padding(end = 14.dp)) {
                            Box(GlanceModifier.defaultWeight().height(4.dp).background(solid(v.color))) {}
                        }
                        Column(
                            GlanceModifier.fillMaxSize()
                                .padding(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 10.dp)
                                .clickable(openApp("#/list/$listId"))
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("◆", style = TextStyle(solid(v.color), 13.sp))
                                Spacer(GlanceModifier.width(6.dp))
                                Text(kindCaps(v.kind), style = TextStyle(MUTED, 11.sp, FontWeight.Bold))
                            }
                            Text(v.name, style = TextStyle(TXT, 18.sp, FontWeight.Bold), maxLines = 1)
                            Spacer(GlanceModifier.height(4.dp))
                            // As many rows as the widget height fits
                            val cm = LocalSize.current
                            // Roughly 92dp goes to the stripe, header and padding, and each row
                            // gets 24dp. For example, 200dp gives (200−92)/24 = 4.5, so 4 rows. A
                            // 100dp widget gives 0, which is raised to 1.
                            val max = ((cm.height.value - 92f) / 24f).toInt().coerceAtLeast(1)
                            if (v.rows.isEmpty()) {
                                Note("Nothing Left · Nice")
                            } else {
                                // When the rows overflow, one slot is kept for the "+N More" line.
                                // With 7 rows and max 4, this takes 3 and shows "+4 More". With
                                // max 1, it still takes 1 and shows "+6 More".
                                val take = if (v.rows.size > max) v.rows.take((max - 1).coerceAtLeast(1))
                                           else v.rows
                                take.forEach { r -> SmallLine(r) }
                                if (v.rows.size > take.size)
                                    Text("+${v.rows.size - take.size} More", style = TextStyle(MUTED, 13.sp))
                            }
                        }
                    }
                    is Widgets.ListView.Locked -> Column(GlanceModifier.padding(14.dp)) {
                        // A locked List still links to its own route, so the unlock happens inside
                        // the app.
                        Header("Locked List", "Locked", openApp("#/list/$listId"), null)
                        Note("Open ObbeTro to Unlock it", openApp("#/list/$listId"))
                    }
                    is Widgets.ListView.Missing -> Column(GlanceModifier.padding(14.dp)) {
                        // A missing List sends the tap to the picker instead, since its route
                        // would lead nowhere.
                        Header("List", "Not Found", picker, null)
                        Note("This List is Gone. Tap to Pick Another", picker)
                    }
                    else -> Column(GlanceModifier.padding(14.dp)) {
                        Header("List", "Pick a List", picker, null)
                        Note("Tap to Pick a List", picker)
                    }
                }
            }
        }
    }

    /**
     * When signed out, this returns None without querying Widgets, although the signed-out branch
     * above renders before the view is consulted.
     */
    private suspend fun load(app: AtApp, context: Context, appWidgetId: Int): Widgets.ListView =
        if (app.session.signedIn) Widgets.listView(context, Widgets.listFor(context, appWidgetId))
        else Widgets.ListView.None
}
