/*
 * Renders the notification list and the invitation list as Compose pages, with small helpers for
 * row time labels, invite icons and the empty state. BellScreen puts an invitation card above the
 * notifications whenever the invites count is positive. Each notification with a non-blank url
 * gets an Open button that hands the url to onOpen. BellInvitesScreen takes its headings and
 * sublines from BellRules and passes the whole invite map to onAccept or onDecline. Both screens
 * show Loading only while data and error are both null, and show the empty message only once data
 * has arrived.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetro.shared.WhenParser
import com.obbetro.shared.o
import com.obbetro.shared.s
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Bell's row time label ("MMM d, yyyy, " followed by [WhenParser.hm]) or "" when
 *  the timestamp is missing or unparseable. */
fun bellWhen(at: Any?): String = BellRules.isoMs(at)
    ?.let { SimpleDateFormat("MMM d, yyyy, ${WhenParser.hm}", Locale.US).format(Date(it)) }.orEmpty()

/** The invite's icon: a checklist for a list invite, people for a group invite. */
private fun invIcon(i: Map<String, Any?>): ImageVector = if (o(i["list"]) != null) Icons.Outlined.Checklist else Icons.Outlined.Groups

/** Empty state: a muted bell-off icon above a message. */
@Composable
fun BellOffEmpty(s: String, tag: String) {
    val palette = LocalPalette.current
    // The tag is passed in so each screen's empty state can be found separately, as "bell-empty"
    // or "invites-empty".
    Column(Modifier.fillMaxWidth().padding(vertical = 40.dp).testTag(tag), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Outlined.NotificationsOff, null, Modifier.size(40.dp), tint = palette.muted)
        Spacer(Modifier.height(10.dp))
        Text(s, color = palette.muted)
    }
}

/** Bell — notifications list, each row with a url getting an "Open" button. */
@Composable
fun BellScreen(data: Map<String, Any?>?, error: String?, invites: Int, onBack: () -> Unit, onInvites: () -> Unit, onOpen: (String) -> Unit) {
 val palette = LocalPalette.current
    // Rows are keyed by id.toString() below, so every id must be distinct; a LazyColumn throws on
    // duplicate keys, and any rows without an id would all share the key "null".
    val items = jobjs(data?.get("notifications"))
    Page("Notifications", null, onBack) {
        ErrLine(error)
        // The spinner shows only before the first response. An error replaces it, and once data
        // exists the list or the empty message takes over.
        if (data == null && error == null) Loading()
        LazyColumn(Modifier.fillMaxSize().testTag("bell"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The invite count comes from the caller, not from data, so this card can appear while
            // notifications are still loading. It has a fixed key and always sits first.
            if (invites > 0) item("invbell") {
                AtCard(Modifier.testTag("invbell"), onClick = onInvites) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        InvIconBox(Icons.Outlined.Mail)
                        Column {
                            Text("Invitations Waiting ($invites)", color = palette.text, fontWeight = FontWeight.Bold)
                            Text("Accept or Decline", color = palette.muted, fontSize = 13.sp)
                        }
                    }
                }
            }
            // The empty message needs data to be present; when invites are waiting it still
            // appears, under the invitation card.
            if (data != null && items.isEmpty()) item { BellOffEmpty("Nothing new yet. You're caught up.", "bell-empty") }
            items(items, key = { it["id"].toString() }) { au ->
                AtCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(au["title"].toString(), color = palette.text, fontWeight = FontWeight.Bold)
                            // Body and time, whichever are present, joined by a middle dot
                            Text(
                                listOfNotNull(
                                    s(au["body"])?.takeIf { it.isNotBlank() },
                                    bellWhen(au["created_at"]).takeIf { it.isNotEmpty() }
                                ).joinToString(" · "),
                                color = palette.muted,
                                fontSize = 13.sp
                            )
                        }
                        // The Open button appears only for a non-blank url. The spacer keeps it
                        // apart from the weighted text column, which takes the remaining width.
                        s(au["url"])?.takeIf { it.isNotBlank() }?.let { url ->
                            Spacer(Modifier.width(10.dp))
                            RowBtn("Open", tag = "bell-open", onClick = { onOpen(url) })
                        }
                    }
                }
            }
        }
    }
}

/** Invitations — each waiting invite with Accept and Decline buttons. */
@Composable
fun BellInvitesScreen(data: Map<String, Any?>?, error: String?, onBack: () -> Unit, onAccept: (Map<String, Any?>) -> Unit, onDecline: (Map<String, Any?>) -> Unit) {
 val palette = LocalPalette.current
    val invites = jobjs(data?.get("invites"))
    // The subtitle counts waiting invites, e.g. three invites give "3 Waiting"; with none there is
    // no subtitle.
    Page("Invitations", if (invites.isNotEmpty()) "${invites.size} Waiting" else null, onBack) {
        ErrLine(error)
        if (data == null && error == null) Loading()
        LazyColumn(Modifier.fillMaxSize().testTag("invites"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (data != null && invites.isEmpty()) item { BellOffEmpty("No invitations waiting.", "invites-empty") }
            items(invites, key = { it["id"].toString() }) { inv ->
                AtCard(Modifier.testTag("invrow")) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The icon and the headline both depend on whether the invite carries a
                        // list, so they always agree on list versus group.
                        InvIconBox(invIcon(inv))
                        Column(Modifier.weight(1f)) {
                            Text(BellRules.invTitle(inv), color = palette.text, fontWeight = FontWeight.Bold)
                            Text(BellRules.invFrom(inv), color = palette.muted, fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    BtnRow {
                        // Both buttons pass the full invite map; what accepting or declining does
                        // is left to the caller.
                        RowBtn("Accept", BtnKind.Primary, "inv-accept", onClick = { onAccept(inv) })
                        RowBtn("Decline", tag = "inv-decline", onClick = { onDecline(inv) })
                    }
                }
            }
        }
    }
}
