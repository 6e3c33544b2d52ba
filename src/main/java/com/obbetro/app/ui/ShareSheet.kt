/*
 * Shows who belongs to one list and, for a user who may manage it, lets them change, remove, add
 * and invite members. The list map lives in `list`, seeded from `start` and replaced by the reload
 * each action receives, so every row, the count line and the add candidates are recomputed from
 * the latest answer. The role picked under Add People is kept in `viewer` and shared by the add
 * buttons and the invitation. The people offered for adding come from the /api/lists load and are
 * filtered against the current members.
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import com.obbetro.shared.idEq
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

/**
 * The share sheet: who is on a list, and as what. Its owner switches a member between Can Edit
 * (editor) and View Only (viewer) or takes them off, adds one of their people, and invites anyone
 * by email; an add or an invite takes the role picked under Add People. Each change reloads the list
 * into the sheet ([reloadShareSheet]). Anyone else sees the members only.
 */
@Composable
internal fun ShareSheet(c: Ctx, listId: Long, start: Map<String, Any?>?, onClose: () -> Unit) {
    val p = LocalPalette.current
    // Keyed on listId, so opening another list starts again from that list's start map; reloads
    // write into this state afterwards.
    val list = remember(listId) { mutableStateOf(start) }
    // false gives an add or an invite the editor role, true gives it the viewer role.
    val viewer = remember(listId) { mutableStateOf(false) }
    val email = remember(listId) { mutableStateOf("") }
    val (home) = c.load("share-people", "/api/lists")
    val l = list.value
    val manage = truthy(l?.get("can_manage"))
    val members = jobjs(l?.get("members"))
    // The owner's id comes from the list's owner object, else from the first member with role
    // "owner"; when neither exists it stays null and no one is offered under Add People.
    val owner = long_(o(l?.get("owner"))?.get("id")) ?: long_(members.firstOrNull { it["role"] == "owner" }?.get("user_id"))
    val reload: suspend (Long, androidx.compose.runtime.MutableState<Map<String, Any?>?>) -> Unit = { id, st -> reloadShareSheet(c, id, st) }
    AtSheet(s(l?.get("name")) ?: "Share", "sharesheet", onClose) {
        Text(ListMessages.sharedSub(members.size, members.count { it["role"] != "viewer" }), color = p.muted)
        members.forEach { m ->
            val uid = long_(m["user_id"])
            Row(Modifier.testTag("share-m-$uid"), verticalAlignment = Alignment.CenterVertically) {
                Text(nameOf(m), Modifier.weight(1f), color = p.text)
                // The owner's row, and every row for someone who can't manage, shows a label only,
                // so the owner can never be re-roled or removed here.
                if (m["role"] == "owner" || !manage) Small(if (m["role"] == "owner") "Owner" else roleLabel(m))
                else {
                    RowBtn(roleLabel(m), tag = "share-role-$uid") { c.act { changeRole(c, listId, uid, m, list) } }
                    RowBtn("Remove", BtnKind.TextDanger, "share-remove-$uid") { c.act { c.removeShareMember(listId, uid, list, reload) } }
                }
            }
        }
        // Members who can't manage see only the list above.
        if (!manage) return@AtSheet
        Caps("Add People")
        Picks {
            Pick("Can Edit", !viewer.value, "share-editor") { viewer.value = false }
            Pick("View Only", viewer.value, "share-viewer") { viewer.value = true }
        }
        jobjs(home?.get("people")).filter { m -> owner != null && KindRules.shareVisible(m, owner, s(l?.get("kind")) ?: "todo") && members.none { idEq(it["user_id"], m["id"]) } }
            .forEach { m ->
                val uid = long_(m["id"]) ?: return@forEach
                RowBtn("Add ${nameOf(m)}", tag = "share-add-$uid") { c.act { c.addShareMember(listId, uid, viewer, list, reload) } }
            }
        PlainField(email.value, { email.value = it }, "Invite by Email", placeholder = "name@example.com", keyboard = KeyboardType.Email, tag = "share-email")
        FormError(InviteRules.problem(email.value), "share-email-err")
        RowBtn("Send Invitation", BtnKind.Primary, "share-send", enabled = InviteRules.valid(email.value)) {
            // Taken at tap time, so the invitation goes to the text shown when the button was
            // pressed.
            val to = email.value
            c.act { sendInvite(c, listId, to, viewer, email, list) }
        }
    }
}

private fun roleLabel(m: Map<String, Any?>): String = if (m["role"] == "viewer") "View Only" else "Can Edit"
