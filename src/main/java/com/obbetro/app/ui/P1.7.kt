package com.obbetro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless screen for archived lists. Every action goes back to the caller through a callback
 * that carries the list's "id" as a Long.
 */
@Composable
fun ArchivedScreen(
    authState: String,
    listsData: Map<String, Any?>?,
    homeErr: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRestore: (Long) -> Unit,
    onDelete: (Long) -> Unit,
    restoreSaving: Boolean,
    onOpenList: (Long) -> Unit,
) {
    val p = LocalPalette.current
    val archived = objs(listsData?.get("archived"))
    Page("Archived lists", "${archived.size} saved", onBack, null) {
        ErrLine(homeErr)
        // The spinner shows only while nothing has loaded and no error has come back. Once either
        // arrives, it disappears.
        if (listsData == null && homeErr == null) Loading()
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text(
                    "Archived lists are hidden from home for everyone. Restore one to bring it back, or delete it forever.",
                    color = p.muted,
                    fontSize = 14.sp,
                )
            }
            // This waits for loaded data, so "No archived lists." does not flash while the request
            // is still pending.
            if (listsData != null && archived.isEmpty()) {
                item { Text("No archived lists.", Modifier.fillMaxWidth().padding(40.dp), color = p.muted, textAlign = TextAlign.Center) }
            }
            // Keyed by the id's string form, so rows keep their identity when the list changes.
            // Compose rejects duplicate keys in one LazyColumn, so ids must be unique.
            itemsIndexed(archived, key = { _, l -> l["id"].toString() }) { _, list ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .border(1.dp, p.line, RoundedCornerShape(2.dp))
                        .background(p.wash2)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(str(list["name"]).orEmpty(), color = p.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    str(list["subtitle"])?.let { Text(it, color = p.muted, fontSize = 12.sp) }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // restoreSaving is a single flag shared by every row. While it is true,
                        // every Restore button shows the loading state, not just the one that was
                        // tapped.
                        Btn("Restore", { onRestore(long(list["id"])) }, primary = true, loading = restoreSaving, modifier = Modifier.weight(1f))
                        Btn("Delete forever", { onDelete(long(list["id"])) }, modifier = Modifier.weight(1f))
                    }
                    Btn("Open as read-only", { onOpenList(long(list["id"])) }, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Stateless screen for pending invitations. Accept and Decline pass the invite's "id" as a Long.
 */
@Composable
fun InvitesScreen(
    data: Map<String, Any?>?,
    error: String?,
    onBack: () -> Unit,
    onAccept: (Long) -> Unit,
    onDecline: (Long) -> Unit,
) {
    val p = LocalPalette.current
    val invites = objs(data?.get("invites"))
    Page("Invitations", "${invites.size} Waiting", onBack) {
        ErrLine(error)
        if (data == null && error == null) Loading()
        LazyColumn(
            Modifier.fillMaxSize().testTag("invites"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // As on the archived screen, the empty card appears only after data has loaded.
            if (data != null && invites.isEmpty()) {
                item {
                    AtCard {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.NotificationsOff, null, tint = p.muted)
                            Text("No invitations waiting.", color = p.muted)
                        }
                    }
                }
            }
            // Each invite is keyed by its id string. Duplicate ids in one response would break the
            // list.
            items(invites, key = { it["id"].toString() }) { inv ->
                val inviter = str(inv["inviter_email"]) ?: "Someone"
                Column(
                    Modifier
                        .fillMaxWidth()
                        .border(1.dp, p.line, RoundedCornerShape(2.dp))
                        .background(p.wash2)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text("${str(inv["list_name"])} invite", color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text("$inviter invited you to view or edit this list.", color = p.muted, fontSize = 12.sp, lineHeight = 17.sp)
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // These test tags repeat on every row. With several invites, a lookup by
                        // tag matches more than one node.
                        Btn("Accept", { onAccept(long(inv["id"])) }, primary = true, modifier = Modifier.weight(1f).testTag("acceptInvite"))
                        Btn("Decline", { onDecline(long(inv["id"])) }, modifier = Modifier.weight(1f).testTag("declineInvite"))
                    }
                }
            }
        }
    }
}
