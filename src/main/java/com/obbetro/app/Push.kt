/*
 * Registers the device for push messages, shows incoming data-only pushes as tray notifications,
 * asks for the notification and exact-alarm permissions, and schedules local reminder alarms.
 * `sync` fetches the server config, caching it for later, then starts Firebase, fetches the
 * messaging token and hands it to `register`. `register` stores the token and its success time in
 * "at_push", and the throttle reads that time on the next routine tick. `planAlarms` keeps the set
 * of scheduled item ids in "at_alarms", which `hasScheduled` and the exact-alarm prompt rely on.
 * `channels` must run before `show` can post, since both channel ids are used there.
 */
package com.obbetro.app

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.obbetro.app.ui.ReminderGroup
import com.obbetro.shared.J
import com.obbetro.shared.Offline
import com.obbetro.shared.o

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Push registration (FCM, only if configured) + exact reminder alarms. If the
 *  server has no FCM credentials and no config is cached, FCM is skipped. */
object Push {
    private const val TAG = "ATPush"
    /**
     * Channel for the "reminder" and "nudge" kinds in `show`; every other kind goes to `CH_OTHER`.
     */
    const val CH_REMIND = "reminders"
    const val CH_OTHER = "activity"
    private const val PERM_PREFS = "at_perm"
    /** Minimum gap between two asks for the same permission. */
    private const val RETRY_MS = 14L * 24 * 60 * 60_000L
    /**
     * Unstructured scope that is never cancelled, so launched syncs and registrations outlive the
     * caller that started them.
     */
    private val io = CoroutineScope(Dispatchers.IO)

    /**
     * Creating a channel whose id already exists does not reset importance the user has changed,
     * so calling this on every start is harmless.
     */
    fun channels(c: Context) {
        val m = c.getSystemService(NotificationManager::class.java)!!
        m.createNotificationChannels(listOf(NotificationChannel(CH_REMIND, "Reminders", NotificationManager.IMPORTANCE_HIGH),
               NotificationChannel(CH_OTHER, "Shared List Activity", NotificationManager.IMPORTANCE_DEFAULT))) }

    /** Registers now, skipping the throttle. */
    fun start(c: Context) = sync(c, force = true)

    /** Routine tick: only runs when PushThrottle says it is due. */
    fun refresh(c: Context) = sync(c, force = false)

    /**
     * Returns the launched Job; the whole flow runs on the IO dispatcher, so network calls never
     * touch the main thread.
     */
    private fun sync(c: Context, force: Boolean) = io.launch {
        val app = c.applicationContext as AtApp
        // Without a signed-in session there is nothing to register, so neither config nor token is
        // fetched.
        if (app.session.token == null) return@launch
        val prefs = c.getSharedPreferences("at_push", 0)
        val now = System.currentTimeMillis()
        // The due check and the write of `lastTry` happen under one lock, so two ticks at the same
        // moment cannot both pass the throttle.
        synchronized(gate) {
            val last = prefs.getLong("reg_ok_at", 0)
            // A forced sync always runs; the routine tick is gated by PushThrottle.due.
            if (!force && !PushThrottle.due(last, lastTry, now)) return@launch
            // Recorded before any network work, so a failed attempt still counts as a try for the
            // throttle.
            lastTry = now
        }
        // Fetch config; fall back to a cached config when the fetch fails.
        val cfg = runCatching {
            // Besides returning the push config, a successful fetch refreshes `Caps` from the same
            // response as a side effect.
            val resp = app.api.ok("GET", "/api/config")
            Caps.update(resp["capabilities"]); o(resp["fcm"]) }.getOrNull()
        // Only a freshly fetched, non-null config overwrites the cache; a failed fetch leaves the
        // last good copy in place.
        if (cfg != null) prefs.edit().putString("cfg", J.str(cfg)).apply()
        val conf = cfg ?: J.parseObj(prefs.getString("cfg", null))
        if (conf == null) { // no FCM configured AND no cached config -> local alarms only
            Log.i(TAG, "push not configured on the server; exact alarms only"); return@launch
        }
        try {
            // Firebase is initialised at most once per process, so later syncs keep the options of
            // the first one even if the config changes.
            if (FirebaseApp.getApps(c).isEmpty()) {
                FirebaseApp.initializeApp(c, FirebaseOptions.Builder()
                    .setProjectId(conf["project_id"].toString()).setApplicationId(conf["application_id"].toString())
                    .setApiKey(conf["api_key"].toString()).setGcmSenderId(conf["sender_id"]?.toString() ?: "").build())
            }
            // The token arrives asynchronously; only a successful fetch reaches `register`, and
            // nothing here retries a failed one.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { tok -> register(c, tok) }
        } catch (t: Throwable) { Log.w(TAG, "firebase init", t) }
    }

    /**
     * Sends this device's token to the server and, on success, stores it under "fcm" for
     * `unregister` and stamps "reg_ok_at" for the throttle in `sync`.
     */
    fun register(c: Context, token: String) = io.launch {
        val app = c.applicationContext as AtApp
        if (app.session.token == null) return@launch
        val ok = runCatching { app.api.ok("POST", "/api/push/device",
            J.obj("platform" to "android", "token" to token, "env" to "sideload", "app_version" to "2.0.69")) }
        if (ok.isSuccess) {
            c.getSharedPreferences("at_push", 0).edit().putString("fcm", token)
                .putLong("reg_ok_at", System.currentTimeMillis()).apply()
            Log.i(TAG, "push token registered")
        }
        // A failed post leaves "reg_ok_at" at its old value, so the throttle still sees the last
        // good registration.
        ok.exceptionOrNull()?.let { Log.w(TAG, "push register failed: ${it.message}") }
    }

    // ── Permission prompts, each asked at most once per RETRY_MS ──

    fun askPermissions(a: Activity) {
        val sp = a.getSharedPreferences(PERM_PREFS, 0)
        val now = System.currentTimeMillis()
        val cap = RETRY_MS
        // The notification prompt takes priority; its `return` means at most one dialog appears
        // per call, so the exact-alarm prompt waits for a later call.
        if (Build.VERSION.SDK_INT >= 33 && !canPost(a) &&
            now - sp.getLong("notif_asked", 0) > cap) {
            // The time is saved before the dialog shows, so choosing "Not Now" still starts the
            // wait: asked on day 0, it can be asked again only after 14 days.
            sp.edit().putLong("notif_asked", now).apply()
            AlertDialog.Builder(a).setTitle("Allow Notifications?")
                .setMessage("ObbeTro sends reminders and list updates. That is all it sends.")
                .setPositiveButton("Allow") { _, _ -> a.requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1) }
                .setNegativeButton("Not Now", null).show()
            return
        }
        // Exact alarms are only worth asking for once some reminder alarm is actually scheduled.
        if (Build.VERSION.SDK_INT >= 31 && !canExact(a) && hasScheduled(a) &&
            now - sp.getLong("exact_asked", 0) > cap) {
            sp.edit().putLong("exact_asked", now).apply()
            AlertDialog.Builder(a).setTitle("Reminders on Time")
                .setMessage("Android is holding back exact alarms for ObbeTro. Allow them so a reminder rings at its exact time, even when the network is slow.")
                .setPositiveButton("Allow") { _, _ ->
                    runCatching { a.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + a.packageName))) }
                }
                .setNegativeButton("Not Now", null).show()
        }
    }

    /** Whether any reminder alarm is currently scheduled. */
    fun hasScheduled(c: Context): Boolean =
        c.getSharedPreferences("at_alarms", 0)
            .getStringSet("ids", emptySet())?.isNotEmpty() == true

    /** Server-side revoke of this device's push token. Best-effort: failures
     *  are swallowed. */
    suspend fun unregister(c: Context) {
        val app = c.applicationContext as AtApp
        // With no stored token there is nothing to revoke, so no request is made.
        val tok = c.getSharedPreferences("at_push", 0).getString("fcm", null) ?: return
        runCatching { app.api.call("DELETE", "/api/push/device", J.obj("token" to tok)) }
    }

    fun canPost(c: Context) = Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** Show the data-only push ourselves. Collapsing lives in PushGroup. */
    fun show(c: Context, d0: Map<String, String>) {
        if (!canPost(c)) return
        val mgr = c.getSystemService(NotificationManager::class.java)!!
        // One tray slot for reminders; prior items are read out of the live
        // slot's extras.
        val prior: ArrayList<String>? = if (d0["tag"] == "reminders")
            runCatching {
                mgr.activeNotifications.firstOrNull { it.tag == "reminders" }
                    ?.notification?.extras?.getStringArrayList("atk_rg_items")
            }.getOrNull() else null
        // `fold` merges the new push with the prior items; its data, lines, count and items drive
        // everything below.
        val grouped = PushGroup.fold(d0, prior)
        val d = grouped.data
        val kind = d["kind"]
        // Each reminder push bumps the shared counter, so anything observing `ReminderGroup.bump` can
        // react.
        if (kind == "reminder") { val bump = ReminderGroup.bump; bump.value = bump.value + 1 }
        // An explicit tag wins; otherwise a reminder or nudge with item_id 42 gets "reminder:42",
        // and anything else gets "n:" plus its nid. Posting with the same tag replaces the earlier
        // notification.
        val tag = d["tag"] ?: if (kind == "reminder" || kind == "nudge") d["item_id"]?.let { "reminder:$it" } ?: "n:${d["nid"]}" else "n:${d["nid"]}"
        val isRem = kind == "reminder" || kind == "nudge"
        // The request code comes from the tag, so each tag keeps its own open-intent, and
        // FLAG_UPDATE_CURRENT refreshes its url extra.
        val open = PendingIntent.getActivity(c, tag.hashCode(),
            Intent(c, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
                .putExtra("url", d["url"] ?: "/").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = NotificationCompat.Builder(c, if (isRem) CH_REMIND else CH_OTHER)
            .setSmallIcon(R.drawable.ic_stat_tick).setContentTitle(d["title"] ?: "ObbeTro")
            .setContentText(d["body"] ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(d["body"] ?: ""))
            .setContentIntent(open).setAutoCancel(true).setColor(0xFF8B5CF6.toInt())
            .setCategory(if (isRem) NotificationCompat.CATEGORY_REMINDER else NotificationCompat.CATEGORY_SOCIAL)
            .setPriority(if (isRem) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setOnlyAlertOnce(true)
        // Grouped tray: the folded items are shown as inbox lines.
        if (grouped.lines.isNotEmpty()) {
            val inbox = NotificationCompat.InboxStyle()
            grouped.lines.forEach { inbox.addLine(it) }
            b.setStyle(inbox.setSummaryText(d["title"]))
                .setNumber(grouped.count)
                .addExtras(Bundle().apply { putStringArrayList("atk_rg_items", ArrayList(grouped.items)) })
        } else if (grouped.items.isNotEmpty()) {
            // Even a single item is stored in the extras, so the next push can read it back as the
            // prior list.
            b.addExtras(Bundle().apply { putStringArrayList("atk_rg_items", ArrayList(grouped.items)) })
        }
        val t = d["t"]; val itemId = d["item_id"]
        // Row actions only while a single item is shown.
        if (isRem && grouped.count < 2 && (t != null || itemId != null)) {
            // Action request codes use tag.hashCode()*4 plus 0 and 1 here, and plus 2 and 3 for
            // the finish actions, so a hash of 10 gives 40 through 43 with no clash between tags.
            listOf("done" to "Done", "snooze" to "Snooze 10 Min").forEachIndexed { i, (act, lbl) ->
                val pi = PendingIntent.getBroadcast(c, tag.hashCode() * 4 + i,
                    Intent(c, ActionReceiver::class.java).putExtra("action", act).putExtra("t", t).putExtra("item_id", itemId).putExtra("tag", tag),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                b.addAction(0, lbl, pi)
            }
        }
        if (kind == "finish" && t != null) listOf("done" to "Done", "extend3" to "+3 Days").forEachIndexed { i, (act, lbl) ->
            val pi = PendingIntent.getBroadcast(c, tag.hashCode() * 4 + 2 + i,
                Intent(c, ActionReceiver::class.java).putExtra("action", act).putExtra("t", t).putExtra("tag", tag),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.addAction(0, lbl, pi)
        }
        // notify() can throw if the permission was revoked after canPost().
        runCatching { c.getSystemService(NotificationManager::class.java)!!.notify(tag, 1, b.build()) }

        // Widgets are refreshed after every push, even when posting the notification failed.
        Widgets.refreshAll(c)
    }

    // ── Exact alarms ──
    fun canExact(c: Context) = Build.VERSION.SDK_INT < 31 || c.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

    /** Reschedule exact alarms for every unchecked future reminder in the pages. */
    fun planAlarms(c: Context, pages: List<Map<String, Any?>>) {
        val am = c.getSystemService(AlarmManager::class.java)!!
        val sp = c.getSharedPreferences("at_alarms", 0)
        val prevSet = sp.getStringSet("ids", emptySet()) ?: emptySet()
        val now = System.currentTimeMillis()
        // Find future remind_at per item across all pages, collecting
        // candidates so we can prioritize the soonest ones if we hit the cap.
        val upcoming = LinkedHashMap<Long, Pair<Long, Map<String, Any?>>>()
        // Walks every nested map and list. A map counts as a candidate when it has a numeric id
        // and text, is not checked, and has remind_at (falling back to due_at). A later match with
        // the same id overwrites the earlier one.
        fun scan(n: Any?) {
            when (n) {
                is Map<*, *> -> {
                    val id = (n["id"] as? Number)?.toLong()
                    val ra = (n["remind_at"] ?: n["due_at"])?.toString()
                    if (id != null && ra != null && n["text"] != null && n["checked"] != true) {
                        // A time that cannot be parsed, or one that is not in the future, keeps
                        // the item out of the set.
                        val t = Offline.parseIsoMs(ra)
                        @Suppress("UNCHECKED_CAST")
                        if (t != null && t > now) upcoming[id] = Pair(t, n as MutableMap<String, Any?>)
                    }
                    n.values.forEach { scan(it) }
                }
                is List<*> -> n.forEach { scan(it) }
            }
        }
        pages.forEach { scan(it) }
        // Cap at 50 alarms, soonest first.
        val toSchedule = upcoming.entries.sortedBy { it.value.first }.take(50)
        // Ids that were scheduled before but are missing now get cancelled. The cancel intent has
        // null text, but PendingIntent matching ignores extras, so the action and request code
        // still find the original.
        val newSet = toSchedule.map { it.key.toString() }.toSet()
        // Cancel stale
        for (oldId in prevSet - newSet) am.cancel(alarmPi(c, oldId.toLong(), null, 0L))
        // Schedule current
        for ((id, pair) in toSchedule) {
            val (t, item) = pair
            val pi = alarmPi(c, id, item["text"].toString(), t)
            // Without exact-alarm access the alarm still fires while the device is idle, only at a
            // time the system may delay.
            if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi)
        }
        // The saved set is what the next run compares against and what `hasScheduled` reads.
        sp.edit().putStringSet("ids", newSet).apply()
    }
    /**
     * The request code folds the id into Int range: 2147483649 % 2147483647 = 2, the same code as
     * id 2. The action string carries the full id, so the two intents still differ.
     */
    private fun alarmPi(c: Context, itemId: Long, text: String?, at: Long): PendingIntent =
        PendingIntent.getBroadcast(c, (itemId % Int.MAX_VALUE).toInt(),
            Intent(c, AlarmReceiver::class.java).setAction("com.obbetro.app.ALARM.$itemId")
                .putExtra("item_id", itemId).putExtra("text", text).putExtra("at", at),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Time of the last registration attempt; guarded by [gate]. */
    @Volatile internal var lastTry = 0L
    /**
     * Lock object shared by every sync, so the throttle check stays consistent across them.
     */
    private val gate = Any()
}
