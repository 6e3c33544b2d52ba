/*
 * Lets the user choose which list a home-screen list widget shows. The widget id comes from the
 * launching intent, and a cancelled result is set before anything else. Once signed in, the screen
 * loads the pickable lists and renders them as rows. Tapping a row goes to pick, which saves the
 * choice, refreshes that list, redraws the widget and only then returns an OK result.
 */
package com.obbetro.app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.lifecycle.lifecycleScope
import com.obbetro.app.ui.AtTheme
import com.obbetro.app.ui.LocalPalette
import com.obbetro.app.ui.Palette
import com.obbetro.app.ui.TopBar
import com.obbetro.shared.long_
import kotlinx.coroutines.launch

class WidgetConfigActivity : ComponentActivity() {
    /**
     * Lazily read once; a missing intent or missing extra both yield INVALID_APPWIDGET_ID.
     */
    private val wid by lazy { intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID }
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(); super.onCreate(savedInstanceState)
        // Set before any other work, so leaving by back, the top bar or the early exit below
        // reports cancellation and the host drops the unconfigured widget.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid))
        // With no usable widget id there is nothing to configure.
        if (wid == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }
        val app = applicationContext as AtApp
        // The theme name comes from private preferences and falls back to "system" when unset.
        setContent { AtTheme(getSharedPreferences("at_ui", 0).getString("theme", "system") ?: "system") {
            val c = LocalPalette.current
            // Load the lists this widget can show.
            val lists: androidx.compose.runtime.MutableState<List<Map<String, Any?>>?> = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(null) }
            // Keyed on Unit, so the load runs once while this content stays in composition.
            androidx.compose.runtime.LaunchedEffect(Unit) {
                lists.value = runCatching { Widgets.pickable(this@WidgetConfigActivity, true) }.getOrElse { emptyList() }
            }
            // The list this widget currently shows.
            val cur = remember { Widgets.listFor(this@WidgetConfigActivity, wid) }
            Column(Modifier.fillMaxSize().background(c.bgBrush).systemBarsPadding().testTag("widgetpick"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                TopBar("Pick a List", "List Widget", onBack = { finish() })
                if (!app.session.signedIn) Text("Open ObbeTro and Sign In First", color = c.muted, modifier = Modifier.padding(16.dp))
                else {
                    val ls = lists.value
                    // There are three states: loading shows a progress bar, an empty list shows a
                    // hint, and otherwise the rows are shown.
                    if (ls == null) LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp), color = c.accent)
                    else if (ls.isEmpty()) Text("No Lists Yet. Make One in ObbeTro", color = c.muted, modifier = Modifier.padding(16.dp))
                    else LazyColumn(Modifier.padding(horizontal = 16.dp)) {
                        // Ids must be unique, since LazyColumn rejects duplicate keys. A row is
                        // ticked when its id equals the remembered current list. An id that long_
                        // cannot read is picked as 0.
                        items(lists.value!!, key = { it["id"].toString() }) { l ->
                            ListRow(l["name"]?.toString() ?: "", l["kind"]?.toString() ?: "Checklist", c, selected = long_(l["id"]) == cur, onClick = {
                                pick(long_(l["id"]) ?: 0L)
                            })
                        }
                        item(content = ComposableSingletonsWidgetConfigActivity.`lambda-1`) // the locked-lists caption
                        item { Spacer(Modifier.height(16.dp)) }
                    }
                }
            }
        } }
    }

    /**
     * The steps run in order: record the widget-to-list mapping, fetch the list, bump the shared
     * revision, redraw, then report success.
     */
    fun pick(listId: Long) {
        Widgets.setList(this, wid, listId)
        lifecycleScope.launch {
            // Fetch the picked list, then redraw the widget.
            runCatching { (applicationContext as AtApp).repo.get("/api/lists/$listId") }
            // This runs even when the fetch failed.
            Widgets.rev.value++
            runCatching { ListWidget().update(this@WidgetConfigActivity as Context, GlanceAppWidgetManager(this@WidgetConfigActivity).getGlanceIdBy(wid)) }
            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)); finish()
        }
    }
}

/** One pickable list: its name over its kind, with a tick on the list this widget shows now. */
@Composable
private fun ListRow(name: String, kind: String, c: Palette, selected: Boolean, onClick: () -> Unit) {
    // Padding comes after clickable, so the touch area includes the vertical padding.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight takes the free width, pushing the tick to the row's end.
        Column(Modifier.weight(1f)) {
            Text(name, color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(kindCaps(kind), color = c.muted, fontSize = 11.sp)
        }
        if (selected) Text("✓", color = c.accent, fontSize = 18.sp)
    }
}
