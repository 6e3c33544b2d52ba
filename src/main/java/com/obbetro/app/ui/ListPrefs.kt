/*
 * Shows the per-list "Just for Me" dialog, with up to three switches: email digest, lock and hide
 * from home, each shown only when its rule allows. The lock and hidden states start from the list
 * map. The digest settings are fetched from the server once per listId. A digest change shows at
 * once and is undone if the PUT fails. Lock and hide change only after the server accepts the
 * request, and then call c.refresh().
 */
package com.obbetro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obbetro.shared.J
import com.obbetro.shared.long_
import com.obbetro.shared.o
import com.obbetro.shared.s
import com.obbetro.shared.truthy

import kotlinx.coroutines.launch

/** Just for Me: a private email digest, a lock and hiding from home, each shown only where it applies. */
@Composable
internal fun ListPrefsDialog(c: Ctx, listId: Long, list: Map<String, Any?>?, email: String?, adult: Boolean, onDismiss: () -> Unit) {
  val p = LocalPalette.current
  val kind = s(list?.get("kind"))
  // Null means the digest state is not known yet, so the switch stays disabled. A failed fetch
  // sets false, which enables the switch, but digestLoaded stays false, so the hour button stays
  // disabled.
  var digestOn by remember { mutableStateOf<Boolean?>(null) }
  // True only once the server's digest settings have been read; the hour picker waits for it.
  var digestLoaded by remember { mutableStateOf(false) }
  // Shown until the fetch sets it, and also used when the server's digest has no hour.
  var hour by remember { mutableStateOf(7) }
  // The lock and hidden states are read once from the list map and are not fetched again.
  var locked by remember { mutableStateOf(truthy(list?.get("lock_on"))) }
  var hidden by remember { mutableStateOf(truthy(list?.get("hidden"))) }
  var hourMenu by remember { mutableStateOf(false) }
  // The digest section is offered only when ListPrefRules allows this kind and the email is not
  // null or blank.
  val digestOk = ListPrefRules.digestOk(kind, !email.isNullOrBlank())
  // Keyed on listId, so a different id fetches again. When the digest is not offered, nothing is
  // requested.
  LaunchedEffect(listId) {
    if (digestOk) try {
      val det = c.app.api.ok("GET", "/api/lists/$listId")
      // If o returns null for the digest, nothing is set and the switch stays disabled.
      o(det["digest"])?.let { d -> digestOn = truthy(d["enabled"]); hour = long_(d["hour"])?.toInt() ?: 7; digestLoaded = true }
    } catch (_: Exception) { digestOn = false }
  }
  // Updates at once and keeps the previous values for rollback. For example, at 7 with the digest
  // off, choosing on sends enabled=true, hour=7; if the PUT throws, the switch goes back to off
  // and the hour to 7.
  fun setDigest(on: Boolean, nh: Int = hour) {
    val prevOn = digestOn; val prevH = hour
    digestOn = on; hour = nh
    c.scope.launch {
      try {
        c.w("PUT", "/api/lists/$listId/digest", J.obj("enabled" to on, "hour" to nh))
        c.note(if (on) "Digest on: $email at ${ListPrefRules.hourLabel(nh)}" else "Digest off")
      } catch (e: Exception) { digestOn = prevOn; hour = prevH; c.toast(c.errText(e)) }
    }
  }
  // The switch keeps its old position until the server accepts, so a failure only shows a toast.
  fun setLock(on: Boolean) = c.scope.launch {
    try {
      c.w("PUT", "/api/lists/$listId/lock", J.obj("on" to on))
      locked = on; c.note(if (on) "Locked. It opens with your Vault." else "Lock is off for this list"); c.refresh()
    } catch (e: Exception) { c.toast(c.errText(e)) }
  }
  // When off is true the list is hidden with PUT; when false, DELETE shows it on home again.
  fun setHide(off: Boolean) = c.scope.launch {
    try {
      c.w(if (off) "PUT" else "DELETE", "/api/lists/$listId/hide")
      hidden = off
      c.note(if (off) "Hidden from your home. Find it in search, pins or Settings \u203a Your Lists." else "Back on your home")
      c.refresh()
    } catch (e: Exception) { c.toast(c.errText(e)) }
  }
  // Dismiss requests get an empty handler, so onDismiss is wired only to the Done button.
  AlertDialog(
    onDismissRequest = {},
    confirmButton = { DlgBtn(onDismiss, Modifier.testTag("lp-done"), primary = true) { Text("Done") } },
    modifier = Modifier.testTag("listprefs"),
    title = { Text("Just for Me", color = p.text) },
    text = {
      Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (digestOk) {
          Caps("Email Digest")
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Email me this list every day", modifier = Modifier.weight(1f), color = p.text)
            Switch(checked = digestOn == true, onCheckedChange = { setDigest(it) },
              modifier = Modifier.testTag("lp-digest"), enabled = digestOn != null,
              colors = SwitchDefaults.colors(checkedThumbColor = p.onAccentFill, checkedTrackColor = p.accentFill))
          }
          Box {
            OutlinedButton(onClick = { hourMenu = true }, modifier = Modifier.testTag("lp-digest-hour"), enabled = digestLoaded) { Text("At ${ListPrefRules.hourLabel(hour)}", color = p.text) }
            DropdownMenu(expanded = hourMenu, onDismissRequest = { hourMenu = false }, shape = Design.menu(MaterialTheme.shapes.extraSmall), containerColor = p.bg2) {
              // Keeps the current on or off state, so choosing 9 while the digest is off saves
              // hour 9 and leaves it off.
              for (h in 0..23) DropdownMenuItem(text = { Text(ListPrefRules.hourLabel(h), color = p.text) }, onClick = { hourMenu = false; setDigest(digestOn == true, h) })
            }
          }
          Text("Goes to $email.", color = p.muted, fontSize = 12.sp)
        }
        if (ListPrefRules.lockOk(kind, adult)) {
          Caps("Lock This List")
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Lock This List", modifier = Modifier.weight(1f), color = p.text)
            Switch(checked = locked, onCheckedChange = { setLock(it) }, modifier = Modifier.testTag("lp-lock"),
              colors = SwitchDefaults.colors(checkedThumbColor = p.onAccentFill, checkedTrackColor = p.accentFill))
          }
          Text("Only for you. It opens with your Vault passcode or fingerprint and locks again after 15 minutes without use. Others on this list are not affected.",
            color = p.muted, fontSize = 12.sp)
        }
        // Archived lists never show the hide section.
        if (!truthy(list?.get("archived"))) {
          Caps("Hide from Home")
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Hide from Home", modifier = Modifier.weight(1f), color = p.text)
            Switch(checked = hidden, onCheckedChange = { setHide(it) }, modifier = Modifier.testTag("lp-hide"),
              colors = SwitchDefaults.colors(checkedThumbColor = p.onAccentFill, checkedTrackColor = p.accentFill))
          }
          Text("Only for you. The list still opens from search, pins and Today, and you can still add to it.",
            color = p.muted, fontSize = 12.sp)
        }
      }
    }
  )
}
