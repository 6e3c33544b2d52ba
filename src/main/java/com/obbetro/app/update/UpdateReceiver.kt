/*
 * Handles two kinds of broadcast: the app's own package-replaced event, after which it empties the
 * cache "update" directory, and PackageInstaller session results, which it maps onto the shared
 * UpdateState flows. Success and cancellation set the stage to "idle", storage and other failures
 * go to Updater.fail with a user-facing message, and a pending user action sets the stage to
 * "confirm" or "idle". The confirmation intent goes to UpdateState.confirm for the foreground UI,
 * or otherwise into a notification.
 */
package com.obbetro.app.update

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.app.NotificationCompat
import com.obbetro.app.R
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Receives install session results and the package-replaced broadcast.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // Update installed; remove the downloaded APKs.
            runCatching {
                File(c.cacheDir, "update").listFiles()?.forEach { it.delete() }
            }
            return
        }
        // The -999 default matches no handled status, so a missing status falls through to the
        // generic failure branch.
        val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        // A missing message becomes empty, so the failure text below gets no parenthesised tail.
        val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                UpdateState.stage.value = "idle"
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra overload exists from API 33; older releases need
                // the deprecated untyped call.
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // The new-task flag lets the confirmation activity start from outside an activity,
                // as it does from the notification.
                val confirmIntent = confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // In the foreground the UI shows the confirmation; otherwise
                // a notification lets the user finish the install.
                if (Updater.foreground()) {
                    // UpdateState.confirm is written through a cast, so it must be backed by a
                    // MutableStateFlow.
                    UpdateState.stage.value = "confirm"
                    (UpdateState.confirm as MutableStateFlow<Intent?>).value = confirmIntent
                } else if (confirmIntent != null) {
                    // In the background with a null confirmation intent, no branch runs and the
                    // stage is left unchanged.
                    UpdateState.stage.value = "idle"
                    // FLAG_UPDATE_CURRENT makes a later confirmation overwrite the intent held by
                    // this request code rather than reuse the old one.
                    val contentIntent = PendingIntent.getActivity(
                        c, 8, confirmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                    val note: Notification = NotificationCompat.Builder(c, "updates")
                        .setSmallIcon(R.drawable.ic_stat_tick)
                        .setContentTitle("Tap to Finish Updating")
                        .setContentText(
                            "The ObbeTro update is downloaded and checked. Android needs one tap this time."
                        )
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build()
                    // A failed post is swallowed so the receiver does not crash; the fixed id
                    // means a newer notification replaces the older one.
                    runCatching {
                        c.getSystemService(NotificationManager::class.java)!!
                            .notify(7008, note)
                    }
                }
            }
            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                Updater.fail("Not enough space on this phone for the update.")
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // User cancellation, not an error; clear any stale failure.
                UpdateState.stage.value = "idle"
                UpdateState.error.value = ""
            }
            else -> {
                // For example, a message "conflict" yields "The update didn't install.
                // (conflict)".
                val tail = if (msg.isNotEmpty()) " ($msg)" else ""
                Updater.fail("The update didn't install.$tail")
            }
        }
    }
}
