/*
 * Runs the replaceable sync action as background work and reports success or a retry to
 * WorkManager. On failure it also enqueues one expedited copy of itself that is marked through its
 * input data, so that copy will not enqueue another. getForegroundInfo supplies the low-importance
 * notification WorkManager uses when this worker runs in the foreground. The sync action lives in
 * the companion so it can be swapped without changing the worker.
 */
package app.usetimer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

class TimerSyncWorker(context: Context, parameters: WorkerParameters) :
  CoroutineWorker(context, parameters) {
  override suspend fun doWork(): Result {
    // The runner is read from the companion on each run, so a replacement takes effect for the
    // next run.
    val synced = syncRunner(applicationContext)
    if (synced) {
      return Result.success()
    }

    // Schedule a single expedited retry, unless this run already is one.
    if (!isExpeditedRun()) {
      val retry = OneTimeWorkRequestBuilder<TimerSyncWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .let(::expeditedOnModernAndroid)
        .setInputData(workDataOf("expedited" to true))
        .build()
      // KEEP drops this request while work with the same unique name is still pending or running,
      // so repeated failures never stack expedited retries.
      WorkManager.getInstance(applicationContext)
        .enqueueUniqueWork("timer-sync-expedited-retry", ExistingWorkPolicy.KEEP, retry)
    }
    // Retry is returned even after enqueueing, so this request's own backoff retry runs alongside
    // the expedited one.
    return Result.retry()
  }

  /**
   * Either the input flag or an "expedited" tag counts; the request built above sets only the
   * flag.
   */
  private fun isExpeditedRun(): Boolean =
    inputData.getBoolean("expedited", false) || tags.contains("expedited")

  override suspend fun getForegroundInfo(): ForegroundInfo {
    // Creating a channel with an existing id does not add a second channel, so repeating this on
    // every call is harmless.
    val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.createNotificationChannel(
      NotificationChannel("timer-sync", "Sync", NotificationManager.IMPORTANCE_MIN)
    )
    val notification = NotificationCompat.Builder(applicationContext, "timer-sync")
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setContentTitle("Sync")
      .setOngoing(true)
      .build()
    return ForegroundInfo(7312, notification)
  }

  /**
   * Volatile makes a replacement runner set on one thread visible to worker threads.
   */
  companion object {
    // Replaceable sync action; by default it synchronizes the repository.
    @Volatile
    internal var syncRunner: suspend (Context) -> Boolean = { context ->
      TimerRepository.get(context).synchronize()
    }
  }
}
