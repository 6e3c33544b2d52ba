/*
 * Builds the app's shared objects once at process start and ties them together: the session feeds
 * the API, the API and local database feed the repository, and live sync and the sync kick run on
 * top of the repository. Startup then counts waiting changes, syncs, catches up with the server,
 * replans alarms and watches the default network so the push and pull repeat when connectivity
 * returns. Sound and celebration settings are lambdas that read the current session's user on each
 * call.
 */
package com.obbetro.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.work.Configuration
import com.obbetro.app.data.Api
import com.obbetro.app.data.AtDb
import com.obbetro.app.data.LiveSync
import com.obbetro.app.data.Repo
import com.obbetro.app.data.Session
import com.obbetro.app.data.SyncKick
import com.obbetro.app.update.UpdateChecker
import com.obbetro.app.update.Updater
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AtApp : Application(), Configuration.Provider {
    /** Lets WorkManager start on first use where no startup provider ran first. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    val vault by lazy { Vault(this) }
    val appLock by lazy { AppLock(this) }
    /**
     * The SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate
     * runs launched work on the main thread unless the called code switches dispatchers.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var updateChecker: UpdateChecker = Updater

    lateinit var session: Session
    lateinit var api: Api
    lateinit var repo: Repo
    lateinit var live: LiveSync

    override fun onCreate() {
        super.onCreate()
        // Set before the rest of setup, so the companion's instance is initialised for the calls
        // that follow.
        one = this
        ClockPref.apply(this)
        Caps.init(this)
        session = Session(this)
        api = Api(session)
        // The uid and time zone are passed as lambdas, so the repository reads them fresh on each
        // use instead of capturing them here.
        repo = Repo(api, AtDb.get(this).dao(), { session.uid }, { TimeZone.getDefault().id })
        live = LiveSync(api, repo, scope) { session.signedIn }
        api.lockToken = { vault.lockToken() }
        // Pushes local changes right away and schedules a background sync.
        SyncKick.kick = {
            scope.launch {
                runCatching { repo.sync() }
                Widgets.refreshAll(this@AtApp)
            }
            SyncWorker.enqueue(this@AtApp)
        }
        scope.launch {
            runCatching {
                // Both steps share one runCatching, so if counting throws, the sync is skipped,
                // but catchUp still runs.
                repo.countWaiting()
                repo.sync()
            }
            catchUp()
        }
        scope.launch { Caps.refresh(this@AtApp) }
        SyncWorker.periodic(this)
        watchNetwork()
        // Sound and celebration settings are read from the signed-in user's profile.
        Sfx.soundsSetting = {
            session.user?.get("sounds")?.let { it != false && it != 0L && it != 0 && it != "0" }
        }
        Sfx.celebrateSetting = {
            val u = session.user
            if (u?.get("kind") == "child") "kid"
            else (u?.get("celebrate") as? String)?.takeIf { it in setOf("adult", "kid", "off") }
                ?: "adult"
        }
        Sfx.init(this)
    }

    /** Catches up with the server, refreshes widgets when anything changed,
     *  and re-plans the alarms. */
    internal fun catchUp(): Job = scope.launch {
        runCatching { if (repo.catchUp()) Widgets.refreshAll(this@AtApp) }
        AlarmPlanner.replan(this@AtApp)
    }

    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        var wasOnline = cm.activeNetwork != null
        // A failed registration is swallowed, which leaves the app with no network watch.
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The sync is skipped only when the device was already online and the
                    // repository also reports online, so a callback after onLost, or while
                    // repo.online is false, pushes and pulls.
                    val cameBack = wasOnline && repo.online.value
                    wasOnline = true
                    if (cameBack) return
                    scope.launch {
                        // Push local changes first, then pull.
                        runCatching { repo.sync() }
                        catchUp()
                    }
                }

                override fun onLost(network: Network) { wasOnline = false }
            })
        }
    }

    companion object {
        lateinit var one: AtApp
        /**
         * Works from any Context because it goes through applicationContext.
         */
        val Context.at: AtApp get() = applicationContext as AtApp
    }
}
