/*
 * Checks the server for a newer sideload release, downloads its APK, verifies it and installs it
 * through PackageInstaller, publishing each step to UpdateState. On startup it notices a finished
 * install through the "from" preference and schedules AutoUpdateWorker. checkCtx fills avail,
 * ready and sheet; installNow then runs download, then install, and routes any exception to fail.
 * State is shared through the UpdateState flows, lastCheck and the "at_update" preferences "from",
 * "installing" and "armed". Install results arrive later at UpdateReceiver.
 */
package com.obbetro.app.update

import com.obbetro.app.MainActivity
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.obbetro.app.AtApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest

// MainActivity klassiga havola saqlanadi.
private val keepMain = MainActivity::class

/**
 * Checks for, downloads and installs app updates for the sideloaded build.
 */
object Updater : UpdateChecker {
    private const val TAG = "ATUpdate"
    const val ACTION_STATUS = "com.obbetro.app.UPDATE_STATUS"
    /**
     * Notification channel id, registered in startup.
     */
    const val CH = "updates"

    /**
     * Set only after a successful fetch, so a failed request leaves it unchanged; Volatile because
     * checks run on coroutine threads.
     */
    @Volatile private var lastCheck = 0L

    private val path get() = "/api/app/latest?platform=android&flavor=sideload"
    private fun prefs(c: Context) = c.getSharedPreferences("at_update", Context.MODE_PRIVATE)
    /**
     * Version code stored under "armed", 0 when absent; it is compared with the offered code to
     * set ready.
     */
    fun armedCode(c: Context) = prefs(c).getLong("armed", 0)

    fun myCode(c: Context): Long = @Suppress("DEPRECATION") c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode
    /** True when Play owns updates. Checked live, never cached. */
    fun fromPlay(c: Context): Boolean = runCatching {
        // getInstallSourceInfo needs API 30; older versions use the deprecated call, and any
        // exception gives null, which counts as not from Play.
        if (Build.VERSION.SDK_INT >= 30)
            c.packageManager.getInstallSourceInfo(c.packageName).installingPackageName
        else @Suppress("DEPRECATION") c.packageManager.getInstallerPackageName(c.packageName)
    }.getOrNull() == "com.android.vending"
    fun foreground() = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    /**
     * Empty when versionName is null or the lookup throws.
     */
    fun myName(c: Context) = runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrNull().orEmpty()

    override fun startup(a: Activity) {
        val c = a.applicationContext
        // Registering an existing channel id again does not create a duplicate, so this can run on
        // every startup.
        val ch = NotificationChannel(CH, "App Updates", NotificationManager.IMPORTANCE_DEFAULT)
        c.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(ch)

        // A recorded "from" version that differs from the running one means the update landed.
        val installing = prefs(c).getString("from", "").orEmpty()
        // An empty "from" means no install was recorded. For example, "from" = 1.4.0 while 1.5.0
        // is running shows the notice.
        if (installing.isNotEmpty() && installing != myName(c)) {
            UpdateState.notice.value = "Updated to ObbeTro ${myName(c)}"
            prefs(c).edit().remove("from").remove("armed").apply()
        }
        // An armed update is picked up again by the worker.
        if (armedCode(c) > 0) kick(c, delayS = 60)
        // KEEP policy, so repeated startups don't reset the 12-hour schedule.
        periodic(c)
    }

    override suspend fun check(a: Activity, force: Boolean) = checkCtx(a.applicationContext, force = force, sheet = true)

    /**
     * force marks a user-started check that shows "checking", failures and "uptodate"; non-forced
     * checks change no stage except to idle. sheet decides whether the result may open the sheet.
     */
    suspend fun checkCtx(c: Context, force: Boolean, sheet: Boolean) {
        // Play-installed builds get their updates from Play.
        if (fromPlay(c)) return
        val now = System.currentTimeMillis()
        if (!UpdateRules.shouldCheck(force, now, lastCheck)) return
        // Leaves state alone while an update is already in flight.
        if (UpdateState.stage.value in listOf("downloading", "verifying", "installing", "confirm")) return
        if (force) UpdateState.stage.value = "checking"
        val json = try { AtApp.one.api.ok("GET", path) } catch (e: Exception) {
            Log.i(TAG, "check failed: ${e.message}")
            if (force) { UpdateState.error.value = "Couldn't Check Right Now"; UpdateState.stage.value = "failed" }
            return
        }
        lastCheck = System.currentTimeMillis()
        // Only offers with a url and a 64-character lowercase hex digest are kept. parse
        // lowercases the digest, so an uppercase server value still passes; anything else is
        // treated as no update.
        val info = UpdateState.parse(json, myCode(c), myName(c))?.takeIf { it.url != null && it.sha256.orEmpty().matches(Regex("^[0-9a-f]{64}$")) }
        UpdateState.avail.value = info
        // True when this offer is the version already armed for the worker.
        UpdateState.ready.value = info != null && info.code == armedCode(c)
        // A manual check that finds nothing shows "uptodate"; a background check returns to
        // "idle".
        UpdateState.stage.value = if (info == null && force) "uptodate" else "idle"
        // A manual check that finds an update always opens the sheet; otherwise UpdatePrefs decides.
        if (sheet && (force && info != null || UpdatePrefs.autoSheet(c, info, now))) UpdateState.sheet.value = true
    }

    override fun onResume(a: Activity) {
        val c = a.applicationContext
        // Nothing opens a sheet before sign-in.
        if (!AtApp.one.session.signedIn) return
        // Reopens the sheet for an already known update without waiting for the network.
        UpdateState.avail.value?.let { if (UpdatePrefs.autoSheet(c, it)) UpdateState.sheet.value = true }
        // Any exception from the background check is dropped, so it cannot crash the shared scope.
        AtApp.one.scope.launch { runCatching { checkCtx(c, force = false, sheet = true) } }
    }

    override suspend fun installNow(a: Activity) {
        val info = UpdateState.avail.value ?: return
        // Without the per-app install permission, this opens its settings screen and stops; the
        // user must tap install again.
        if (!a.packageManager.canRequestPackageInstalls()) { a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}"))); return }
        // Errors from download, verification or session setup all end in fail with their message.
        try { val c = a.applicationContext; install(c, download(c, info), info.version) }
        catch (e: Exception) { fail(e.message ?: "The update didn't install.") }
    }

    /** Required updates can't be snoozed. */
    override fun later(a: Activity) { val i = UpdateState.avail.value ?: return; UpdateState.sheet.value = false; if (!i.required) UpdatePrefs.snooze(a.applicationContext, i.code) }

    /** Hands a ready update to the worker once the app goes to the background. */
    fun onBackground(c: Context) { if (UpdateState.ready.value) kick(c, delayS = 30) }

    /**
     * One APK per version under cacheDir/update; download clears the folder before fetching.
     */
    private fun apkFile(c: Context, i: UpdateInfo) = File(File(c.cacheDir, "update").apply { mkdirs() }, "ObbeTro-${i.version}.apk")

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Hashes in 64 KiB chunks, so the APK is never held in memory.
        f.inputStream().use { s -> val b = ByteArray(64 * 1024); while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) } }
        // Lowercase hex, to match the lowercased digest from parse.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Reuses a cached APK only after re-hashing: cache files are not trusted. */
    suspend fun download(c: Context, i: UpdateInfo): File = withContext(Dispatchers.IO) {
        val dst = apkFile(c, i)
        if (dst.exists() && sha256(dst) == i.sha256) return@withContext dst
        // Removes older versions and leftover .part files.
        dst.parentFile?.listFiles()?.forEach { it.delete() }
        UpdateState.stage.value = "downloading"; UpdateState.progress.value = 0f
        // Bytes land in a .part file, so an interrupted download never carries the final name.
        val part = File(dst.parentFile, dst.name + ".part")
        try {
            // Copies the shared client, raising the read timeout only for this download.
            AtApp.one.api.http.newBuilder()
                .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url(i.url!!).build()).execute().use { r ->
                    if (!r.isSuccessful) error("The update isn't available right now (${r.code}).")
                    val body = r.body ?: error("Empty download")
                    // Falls back to the server's size when Content-Length is unknown; if both are
                    // 0, progress stays at 0.
                    val total = body.contentLength().takeIf { it > 0 } ?: i.size
                    body.byteStream().use { s -> part.outputStream().use { o ->
                        val b = ByteArray(64 * 1024); var got = 0L
                        while (true) { val n = s.read(b); if (n < 0) break; o.write(b, 0, n); got += n
                            // With total 50,000,000 and got 12,500,000, progress is 0.25.
                            if (total > 0) UpdateState.progress.value = (got.toFloat() / total).coerceIn(0f, 1f) } } } }
        } catch (e: IOException) { part.delete(); error("Download stopped. Check your connection and try again.") }
        UpdateState.stage.value = "verifying"
        // Everything below runs before renameTo, so a rejected file never gets the final name.
        if (sha256(part) != i.sha256) { part.delete(); error("The download was damaged. Try again.") }
        // Deletes the rejected file, then rethrows so the message reaches fail.
        try { verifyApk(c, part, i) } catch (e: Exception) { part.delete(); throw e }
        if (!part.renameTo(dst)) error("Couldn't save the update")
        dst
    }

    /**
     * The hash only proves the bytes match what the server described. Requiring the same
     * signer as the installed app closes the case where a valid JSON entry points at
     * bytes signed by someone else.
     */
    fun verifyApk(c: Context, f: File, i: UpdateInfo) {
        val pm = c.packageManager
        // Parses the downloaded archive without installing it; null when it isn't a readable
        // package.
        @Suppress("DEPRECATION") val p = pm.getPackageArchiveInfo(f.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: error("The update file isn't a valid app.")
        if (p.packageName != c.packageName) error("The update file is for a different app.")
        if (p.longVersionCode != i.code) error("The update file is a different version.")
        // Each signer certificate becomes a SHA-256 hex fingerprint; comparing sets ignores order.
        fun certs(info: SigningInfo?): Set<String> = (info?.apkContentsSigners ?: emptyArray()).map { s -> MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) } }.toSet()
        val theirs = certs(p.signingInfo)
        val mine = certs(pm.getPackageInfo(c.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo)
        // An empty set is rejected, so an archive with no readable signers cannot match.
        if (theirs.isEmpty() || theirs != mine) error("The update isn't signed by ObbeTro. Not installed.")
    }

    suspend fun install(c: Context, f: File, version: String) = withContext(Dispatchers.IO) {
        // commit writes synchronously, so the preferences reach disk before the install replaces
        // the running process.
        UpdateState.stage.value = "installing"
        // "from" is the version being replaced; "installing" is the version it becomes.
        prefs(c).edit()
            .putString("from", runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrNull().orEmpty())
            .putString("installing", version).commit()
        val installer = c.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(c.packageName); setSize(f.length()); setInstallReason(PackageManager.INSTALL_REASON_USER)
            // On API 31 and later, the session asks to update without a prompt; the outcome still
            // arrives at UpdateReceiver.
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        })
        installer.openSession(id).use { s ->
            s.openWrite("base.apk", 0, f.length()).use { out -> f.inputStream().use { it.copyTo(out) }; s.fsync(out) }
            // The session id is used as the request code, so each session gets its own
            // PendingIntent. It is mutable on API 31 and later because the installer adds status
            // extras.
            val pi = PendingIntent.getBroadcast(c, id, Intent(c, UpdateReceiver::class.java).setAction(ACTION_STATUS).setPackage(c.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0))
            // Returns immediately; the result is broadcast to UpdateReceiver with ACTION_STATUS.
            s.commit(pi.intentSender)
        }
    }

    /**
     * error is set before stage, so observers reacting to "failed" read the new message.
     */
    fun fail(msg: String) { UpdateState.error.value = msg; UpdateState.stage.value = "failed"; Log.w(TAG, "failed: $msg") }

    /**
     * Both work requests run only when a network is connected.
     */
    private val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Replaces any pending one-off update work. */
    fun kick(c: Context, delayS: Long) = runCatching {
        // With REPLACE, a later kick cancels the pending one and restarts its delay. For example,
        // a 60 s kick at startup followed by backgrounding runs 30 s after backgrounding.
        WorkManager.getInstance(c).enqueueUniqueWork("at-autoupdate", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<AutoUpdateWorker>().setConstraints(net)
                .setInitialDelay(delayS, java.util.concurrent.TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 60, java.util.concurrent.TimeUnit.SECONDS).build())
    }
    /**
     * Background check every 12 hours; KEEP leaves an existing schedule in place.
     */
    fun periodic(c: Context) = runCatching {
        WorkManager.getInstance(c).enqueueUniquePeriodicWork("at-autoupdate-check", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<AutoUpdateWorker>(12, java.util.concurrent.TimeUnit.HOURS).setConstraints(net).build())
    }
}
