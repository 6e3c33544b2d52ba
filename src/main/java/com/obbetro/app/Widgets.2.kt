package com.obbetro.app

import android.content.ComponentName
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

// Day/night palette.
private val BG = dn(0xFFFFFFFFL, 0xFF1A2150L)
internal val TXT = dn(0xFF0B1533L, 0xFFF4F6FFL)
internal val MUTED: ColorProvider = dn(0xFF4A5680L, 0xFFA9B1E0L)
private val FRAME = dn(0xFF8E9BC4L, 0xFF9AA3C7L)
private val ACCENT = dn(0xFF0A774AL, 0xFFC8F135L)
private val SUB = dn(0xFF0369A1L, 0xFF22E3FFL)
internal val ON_ACCENT = dn(0xFFFFFFFFL, 0xFF0B1120L) // contrasting label on a filled accent

/**
 * The same ink in both modes, unlike the other palette entries.
 */
internal val INK = dn(0xFF0B1120L, 0xFF0B1120L)

// Action parameter carrying the id of the item to tick.
val ItemKey = ActionParameters.Key<Long>("item")

private fun dn(day: Long, night: Long) = ColorProvider(day = Color(day), night = Color(night))

// Per-list colour: the same swatch for day and night; falls back to violet if the hex can't be parsed.
private fun solid(hex: String?): ColorProvider {
  // parseColor throws on a malformed string; runCatching turns that into violet. A null hex is
  // swapped for the violet default before parsing.
  val c = runCatching { Color(android.graphics.Color.parseColor(hex ?: "#8B5CF6")) }.getOrDefault(Color(0xFF8B5CF6L))
  return ColorProvider(day = c, night = c)
}

// Quick-add. A per-list data URI keeps each list's PendingIntent distinct, since extras alone don't.
private fun quickAdd(listId: Long = 0L) = actionStartActivity(Intent()
  .setComponent(ComponentName("com.obbetro.app", "com.obbetro.app.MainActivity"))
  .setAction("com.obbetro.app.QUICK_ADD").apply {
    // putExtra returns the Intent, so the data URI is set on the same one. With listId 0 or below
    // there is no extra and no URI, so every such tile shares one PendingIntent.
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
  Row(GlanceModifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
    Image(provider = ImageProvider(R.drawable.widget_mark), contentDescription = "Listly",
      modifier = GlanceModifier.size(26.dp).clickable(open))
    Spacer(GlanceModifier.width(10.dp))
    // The weighted column takes the leftover width, which pins the add button to the right edge.
    Column(GlanceModifier.defaultWeight().clickable(open)) {
      Text(title, style = TextStyle(color = TXT, fontSize = 17.sp, fontWeight = FontWeight.Bold), maxLines = 1)
      Text(sub.uppercase(), style = TextStyle(color = SUB, fontSize = 10.sp, fontWeight = FontWeight.Bold))
    }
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
    Image(provider = ImageProvider(if (r.checked) R.drawable.widget_box_on else R.drawable.widget_box),
      contentDescription = if (r.checked) "Done" else "Tick",
      modifier = GlanceModifier.size(26.dp).clickable(if (r.shop) startTrip(r.listId) else actionRunCallback<TickAction>(actionParametersOf(ItemKey to r.id))))
    Spacer(GlanceModifier.width(12.dp))
    // The weight lets the text shrink, so the meta keeps its place at the right edge.
    Text(r.text, GlanceModifier.defaultWeight(), TextStyle(color = if (r.checked) MUTED else TXT, fontSize = 15.sp, fontWeight = FontWeight.Bold, textDecoration = if (r.checked) TextDecoration.LineThrough else TextDecoration.None), maxLines = 1)
    (r.meta ?: r.sub)?.let {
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
    // The empty box is drawn whatever r.checked is.
    Image(provider = ImageProvider(R.drawable.widget_box), contentDescription = "Tick",
      modifier = GlanceModifier.size(18.dp).clickable(if (r.shop) startTrip(r.listId) else actionRunCallback<TickAction>(actionParametersOf(ItemKey to r.id))))
    Spacer(GlanceModifier.width(6.dp))
    Text(r.text, style = TextStyle(color = TXT, fontSize = 15.sp), maxLines = 1)
  }
}

// Shell: full-size column on the nine-patch card background.
@Composable
private fun Card(modifier: GlanceModifier = GlanceModifier, pad: Dp = 14.dp, content: @Composable ColumnScope.() -> Unit) =
  Column(modifier.fillMaxSize().background(ImageProvider(R.drawable.widget_card)).padding(pad), content = content)

// Minutes as "1h 5m", "2h" or "45m".
internal fun fmtMin(m: Long) = if (m >= 60) "${m / 60}h" + (if (m % 60 > 0) " ${m % 60}m" else "") else "${m}m"

// Muted note; clickable only when there's something to open.
@Composable
internal fun Note(s: String, action: Action? = null) = Text(s, if (action != null) GlanceModifier.clickable(action) else GlanceModifier, TextStyle(color = MUTED, fontSize = 14.sp))

/**
 * The class name makes this explicit, so the VIEW intent opens MainActivity rather than whatever
 * handles the URL. A null url yields just the base address.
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
