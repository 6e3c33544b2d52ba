/*
 * Builds account-side screens for custom list types, deleted-list snapshots with history links,
 * and API key management, plus a launcher for the admin web page. Each screen gets a data map and
 * an error from ctx.load and shows a Loading row while both are null. Once data arrives, rows are
 * built from the nested lists in that map. Actions that change server data run inside ctx.act and
 * call ctx.w with an HTTP method and path. DeveloperScreen keeps its dialog and new-token state in
 * remembered variables, so that state lasts across recompositions of the screen.
 */
package com.obbetro.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.WhenParser
import com.obbetro.shared.long_
import com.obbetro.shared.s
import com.obbetro.shared.truthy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The user's own list types; adults get a button to add one. */
@Composable
fun TypesScreen(ctx: Ctx) {
    val (data, err) = ctx.load("types", "/api/types")
    // A missing user gives null, which is not equal to "adult", so the Add action is hidden.
    val isAdult = ctx.app.session.user?.get("kind") == "adult"
    // Each press of Add gives a new value, which is passed on as newSignal so the card reacts
    // to every press.
    var refresh by remember { mutableIntStateOf(0) }
    Page("List Types", "Your Own Kinds of List", onBack = ctx.back,
        actions = { if (isAdult) SqIcon(Icons.Filled.Add, "New Type", tt = "types-add") { refresh++ } },
    ) {
        ErrLine(err)
        LazyColumn(Modifier.fillMaxSize().testTag("types-list"), verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(16.dp)) {
            // The Loading row shows only while both values are null, but the card below is added
            // in every case and gets whatever jobjs makes of a missing "types" value.
            if (data == null && err == null) item { Loading() }
            item { TypesCard(ctx, jobjs(data?.get("types")), adult = isAdult, newSignal = refresh) }
        }
    }
}

/** Loads the custom list types, or an empty list if the request fails. */
suspend fun customTypes(c: Ctx): List<Map<String, Any?>> =
    runCatching { jobjs((c.get("/api/types") as Map<String, Any?>)["types"]) }.getOrDefault(emptyList())

/** Recently deleted lists to restore, plus each managed list's history. */
@Composable
fun DeletedListsScreen(ctx: Ctx) {
    val palette = LocalPalette.current
    val (data, err) = ctx.load("deleted", "/api/snapshots")
    // Falls back to 30 days when the response has no "days" value that long_ reads as a number,
    // and that count feeds both the explanation and the empty message.
    val days = long_(data?.get("days")) ?: 30L
    Page("Snapshots", null, onBack = ctx.back) {
        ErrLine(err)
        LazyColumn(Modifier.fillMaxSize().testTag("restore-list"), verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(16.dp)) {
            if (data == null && err == null) item { Loading() }
            if (data != null) {
                item { Text(ListMessages.snapExplain(days), color = palette.muted, fontSize = 14.sp, modifier = Modifier.testTag("snap-explain")) }
                // The usage row appears only when "usage" reads as a number, and snapSize formats
                // it.
                long_(data["usage"])?.let { u -> item { Text("Using ${ListMessages.snapSize(u)}", color = palette.text, fontSize = 13.sp, modifier = Modifier.testTag("snap-usage")) } }
                item { Text("Recently deleted", color = palette.text, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, modifier = Modifier.padding(top = 8.dp)) }
            }
            // This runs even before data arrives; the data check on the next line keeps the
            // "Nothing deleted" message from showing while loading.
            val deleted = jobjs(data?.get("deleted"))
            if (data != null && deleted.isEmpty()) item { Text("Nothing deleted in the last $days days.", color = palette.muted, fontSize = 13.sp) }
            for (l in deleted) item {
                AtCard(Modifier.testTag("restore-${l["id"]}")) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Delete, null, tint = palette.muted, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            // A missing or blank name shows as "Untitled".
                            Text(s(l["name"])?.takeIf { it.isNotBlank() } ?: "Untitled", fontWeight = FontWeight.Bold, color = palette.text)
                            val whenStr = long_(l["at"])?.let {
                                // The "at" value is treated as epoch milliseconds, formatted as
                                // month/day followed by WhenParser.hm in the US locale; a missing
                                // "at" leaves whenStr empty.
                                SimpleDateFormat("M/d ${WhenParser.hm}", Locale.US).format(Date(it))
                            }.orEmpty()
                            // A missing item count is passed as 0, and a missing size is passed as
                            // null instead of a formatted size.
                            Text(ListMessages.snapLine(s(l["kind"]), long_(l["items"]) ?: 0L, s(l["list_name"]), s(l["by"]), whenStr,
                                long_(l["size"])?.let { ListMessages.snapSize(it) }), color = palette.muted, fontSize = 12.sp)
                        }
                        // The restore call runs through ctx.act rather than directly in the click
                        // handler.
                        TextButton({ ctx.act { restoreDeletedList(ctx, l) } }, Modifier.testTag("restore-do-${l["id"]}")) { Text("Restore", color = palette.accent) }
                    }
                }
            }
            if (data != null) {
                // History of the lists you manage; each row opens that list's history.
                item { Text("Go back in time", color = palette.text, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, modifier = Modifier.padding(top = 8.dp)) }
                item { Text("Pick a list to see it as it was at any hour.", color = palette.muted, fontSize = 13.sp) }
                val lists = jobjs(data["lists"])
                if (lists.isEmpty()) item { Text("No lists you manage.", color = palette.muted, fontSize = 13.sp) }
                for (l in lists) item {
                    // The icon gets a trailing space only when it is non-blank, so icon "A" and
                    // name "Chores" show "A Chores", while a blank icon shows "Chores"; a row
                    // whose id is not a number does nothing when tapped.
                    RowLink(Icons.Filled.History, "${s(l["icon"])?.takeIf { it.isNotBlank() }?.let { "$it " } ?: ""}${l["name"]}",
                        if (truthy(l["archived"])) "Archived" else null, "restore-hist-${l["id"]}") { long_(l["id"])?.let { ctx.go(Screen.History(it)) } }
                }
            }
        }
    }
}

/** Your API keys: make, copy once, and revoke. */
@Composable
fun DeveloperScreen(ctx: Ctx) {
    val palette = LocalPalette.current
    val (data, err) = ctx.load("tokens", "/api/tokens")
    val clip = LocalClipboardManager.current
    // A new token is only shown once, right after it is made.
    var made by remember { mutableStateOf<String?>(null) }
    // True while the naming dialog is open, and the dialog at the bottom of the screen reads it.
    var naming by remember { mutableStateOf(false) }
    // Holds the token row awaiting revoke confirmation; any non-null value shows the confirmation
    // dialog.
    var delToken by remember { mutableStateOf<Map<String, Any?>?>(null) }
    Page("Developer", "API Keys for Your Own Scripts", onBack = ctx.back) {
        ErrLine(err)
        LazyColumn(Modifier.fillMaxSize().testTag("dev-list"), verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(16.dp)) {
            item { Text("A key lets a script add tasks, save links and read your lists through app.example/api/v1. Keep it secret.", color = palette.muted, fontSize = 13.sp) }
            item { GradButton("New API Key", modifier = Modifier.testTag("dev-new")) { naming = true } }
            // The new-token card sits above the token list and stays there until this state is
            // lost.
            made?.let { token ->
                item {
                    AtCard(Modifier.testTag("dev-made")) {
                        Caps("Copy it Now. It Won't Show Again.", palette.warn)
                        Text(token, color = palette.text, fontSize = 13.sp)
                        // Copies the raw token to the clipboard and then shows a "Copied" note.
                        TextButton({ clip.setText(AnnotatedString(token)); ctx.note("Copied") }) { Text("Copy", color = palette.accent) }
                    }
                }
            }
            if (data == null && err == null) item { Loading() }
            for (t in jobjs(data?.get("tokens"))) item {
                AtCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(t["name"].toString(), fontWeight = FontWeight.Bold, color = palette.text)
                            // Keeps the first ten characters of created_at before UsDate.full
                            // formats them; a missing created_at drops this part.
                            val madeAt = t["created_at"]?.toString()?.take(10)?.let { "Made ${UsDate.full(it)}" }
                            // Both a missing value and the literal text "null" lead to "Never
                            // Used".
                            val last = t["last_used_at"]?.toString()?.takeIf { it != "null" }?.take(10)
                                ?.let { "Last Used ${UsDate.full(it)}" } ?: "Never Used"
                            // listOfNotNull drops a missing creation part, so the line may hold
                            // only the last-used text.
                            Text(listOfNotNull(madeAt, last).joinToString(" · "), color = palette.muted, fontSize = 12.sp)
                        }
                        TextButton({ delToken = t }, modifier = Modifier.testTag("dev-revoke-${t["id"]}")) { Text("Revoke", color = palette.danger) }
                    }
                }
            }
        }
    }
    // The dialog closes before the request starts, and the returned token then fills made, which
    // shows the copy card.
    if (naming) TextDialog("New API Key", "What It's for", confirm = "Make Key",
        onDismiss = { naming = false },
        onConfirm = { n ->
            naming = false
            ctx.act {
                val r = ctx.w("POST", "/api/tokens", mapOf("name" to n))
                made = s(r["token"])
            }
        })
    delToken?.let { t ->
        val nm = t["name"].toString()
        AlertDialog(
            onDismissRequest = { delToken = null },
            confirmButton = {
                DangerBtn({
                    // Clearing delToken closes the dialog right away, while t and nm stay
                    // captured, so the note can still name the revoked key.
                    delToken = null
                    ctx.act {
                        ctx.w("DELETE", "/api/tokens/${t["id"]}")
                        ctx.note("Revoked \"$nm\"")
                    }
                }, Modifier.testTag("dev-revoke-ok")) { Text("Revoke") }
            },
            dismissButton = { DlgBtn({ delToken = null }, Modifier, true, false) { Text("Cancel") } },
            title = { Text("Revoke Key?") },
            text = { Text("\"$nm\" stops working right away. The app using it will need a new token.") })
    }
}

/** Opens the admin page in a Custom Tab, falling back to a plain browser intent. */
fun openAdmin(ctx: Context) {
    val uri = Uri.parse("https://app.example/admin")
    // The Custom Tab is tried first; if it throws, a plain VIEW intent is sent with
    // FLAG_ACTIVITY_NEW_TASK because ctx may not be an Activity, and the inner runCatching
    // swallows a second failure.
    runCatching { CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(ctx, uri) }
        .onFailure { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
}
