package com.obbetro.app.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Background attempt to download and install the armed update without
 * opening the app. Failures reset the stage and are retried a few times.
 */
class AutoUpdateWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        if (Updater.fromPlay(context)) return Result.success()
        // Without install permission nothing can be done, so success avoids pointless retries.
        if (!context.packageManager.canRequestPackageInstalls()) return Result.success()
        Updater.checkCtx(context, true, false)
        val info = UpdateState.avail.value ?: return Result.success()
        if (info.code != Updater.armedCode(context)) return Result.success()
        // Never start the install while the app is in the foreground.
        if (Updater.foreground()) return Result.retry()
        return try {
            val apk = Updater.download(context, info)
            // The download can take a while, so the foreground is checked again before installing.
            if (Updater.foreground()) {
                UpdateState.stage.value = "idle"
                Result.retry()
            } else {
                Updater.install(context, apk, info.version)
                Result.success()
            }
        } catch (e: Exception) {
            UpdateState.stage.value = "idle"
            // runAttemptCount starts at 0, so counts 0 to 4 retry and the sixth run fails.
            if (runAttemptCount < 5) Result.retry() else Result.failure()
        }
    }
}
