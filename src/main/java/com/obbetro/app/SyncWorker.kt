/*
 * Runs one pass that drains the repository outbox, sweeps missed rituals, then refreshes widgets
 * and replans alarms. The companion schedules it as a unique one-shot "outbox" job or a 30-minute
 * periodic "catchup" job, both needing a network connection.
 */
package com.obbetro.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Drains the outbox, then sweeps missed rituals. Retries when the drain
 *  stopped because of the network. */
class SyncWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result {
        val app = applicationContext as AtApp
        // A sync that throws becomes null, so the pass ends in success rather than retry.
        val flush = runCatching { app.repo.sync() }.getOrNull()
        // Catch-up runs whether or not the sync succeeded.
        runCatching { app.repo.catchUp() }
        Widgets.refreshAll(applicationContext)
        AlarmPlanner.replan(applicationContext)
        // Only a drain stopped for "network" retries, backing off exponentially from 15 seconds.
        return if (flush?.stopped == "network") Result.retry() else Result.success()
    }

    companion object {
        /**
         * Shared by both requests, so neither starts offline.
         */
        private val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        /**
         * With KEEP, calling this while an "outbox" run is pending leaves the existing request in
         * place.
         */
        fun enqueue(c: Context) = WorkManager.getInstance(c).enqueueUniqueWork(
            "outbox", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(net)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS).build(),
        )

        /** Periodic catch-up sweep every 30 minutes while connected. */
        fun periodic(c: Context) = WorkManager.getInstance(c).enqueueUniquePeriodicWork(
            "catchup", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(30, TimeUnit.MINUTES).setConstraints(net).build(),
        )
    }
}
