/*
 * Renders the home-screen widget for today's list. provideGlance loads rows from Widgets.todayRows
 * once when the session is signed in, then passes them into the composition as the starting value.
 * Inside the composition, Widgets.rev is collected so that each new revision reruns the loader and
 * replaces the rows. Signed-out users see only a header and a note that launches MainActivity.
 * Signed-in users get a header with progress, the row list and an action footer.
 */
package com.obbetro.app

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.action.actionStartActivity
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.appwidget.provideContent

class TodayWidget : GlanceAppWidget() {
    /**
     * Exact makes Glance compose for the widget's actual size, so the weighted list fills whatever
     * space the host gives it.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val app = context.applicationContext as AtApp
        // Loading here, before provideContent, lets the first frame show real rows instead of an
        // empty list.
        val rows = if (!app.session.signedIn) emptyList() else Widgets.todayRows(context)
        provideContent {
            // reload the rows whenever the app's data revision changes
            val rev by Widgets.rev.collectAsState()
            val signedIn = (context.applicationContext as AtApp).session.signedIn
            // produceState is keyed on rev, so the loader reruns only when the revision changes;
            // until then the preloaded rows are shown.
            val rows by produceState(initialValue = rows, rev) {
                value = if (!signedIn) emptyList() else Widgets.todayRows(context)
            }
            Card {
                if (!signedIn) {
                    Header("Today", "ObbeTro", openApp("#/today"), null)
                    Note(
                        "Open ObbeTro to Sign In",
                        actionStartActivity(MainActivity::class.java),
                    )
                } else {
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().padding(0.dp, 0.dp, 0.dp, 4.dp).clickable(openApp("#/today")),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(ImageProvider(R.drawable.widget_lockup), "obbetro", GlanceModifier.width(100.dp).height(25.dp))
                        Spacer(GlanceModifier.width(14.dp))
                        Text("Today", GlanceModifier.defaultWeight(), TextStyle(TXT, 17.sp, FontWeight.Bold))
                        // Only unchecked rows add their est to the remaining total. For example,
                        // two open rows with est 20 and 25 plus one checked row give done 1, size
                        // 3 and open 45.
                        val open = rows.filter { !it.checked }.sumOf { it.est }
                        val done = rows.count { it.checked }
                        // The time part is dropped when open is zero, so a fully done list reads
                        // just "3 / 3".
                        Text(
                            "$done / ${rows.size}" + (if (open > 0) " · ${fmtMin(open)}" else ""),
                            style = TextStyle(MUTED, 13.sp),
                        )
                    }
                    if (rows.isEmpty()) {
                        // The weighted box with the all-clear note takes the list's space, keeping
                        // the header at top and footer at bottom.
                        Box(modifier = GlanceModifier.defaultWeight().fillMaxWidth(), content = ComposableSingletonsWidgets.`lambda-2`)
                    } else {
                        LazyColumn(modifier = GlanceModifier.defaultWeight()) {
                            // itemId ties each line to its row id, so the list can match items
                            // across reloads.
                            items(rows.size, itemId = { rows[it].id }) { ItemLine(rows[it]) }
                        }
                    }
                    Spacer(GlanceModifier.height(6.dp))
                    Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        ComposableSingletonsWidgets.`lambda-3`(this) // "+ Add" and "Say it"
                    }
                }
            }
        }
    }
}
