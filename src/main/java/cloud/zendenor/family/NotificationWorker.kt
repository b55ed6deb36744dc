/*
 * Runs as a periodic JobScheduler job that fetches notifications.json with the build's Basic auth
 * credentials and posts each due message not yet shown. onStartJob moves the work to a new thread
 * that calls jobFinished when done. The ids kept in the "notifications" preferences carry state
 * between runs, and nothing runs until schedule is called.
 */
package cloud.zendenor.family

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Periodic job: posts each of the family site's notifications once, when it is due. */
class NotificationWorker : JobService() {
    /**
     * Returning true keeps the job open until the thread calls jobFinished, where false asks for
     * no reschedule.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        thread {
            postDueNotifications()
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    private fun postDueNotifications() {
        val auth = BuildConfig.FAMILY_AUTH_USER to BuildConfig.FAMILY_AUTH_PASSWORD
        // A failed fetch ends the run without touching the stored ids, so the next period tries
        // again.
        val text = UpdateManager.fetchText("${MainActivity.HOME_URL}notifications.json", auth) ?: return
        val prefs = getSharedPreferences("notifications", MODE_PRIVATE)
        val posted = prefs.getStringSet(POSTED_IDS, null).orEmpty()
        // A message whose publishAt is now or earlier is posted. One in the future is skipped and
        // left unrecorded, so a later run can post it.
        val due = RemoteConfig.parseNotifications(text).filter { it.id !in posted && !it.publishAt.isAfter(Instant.now()) }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        for (message in due) {
            val open = Intent(this, MainActivity::class.java)
                .putExtra(MainActivity.NOTIFICATION_URL_EXTRA, message.url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The id's hash serves as both notification id and request code, because
            // PendingIntents that differ only in extras would otherwise be merged.
            manager.notify(message.id.hashCode(), Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.zendenor_icon)
                .setContentTitle(message.title)
                .setContentText(message.body)
                .setContentIntent(PendingIntent.getActivity(this, message.id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE))
                .build())
        }
        // The plus operator builds a new set instead of changing the one SharedPreferences
        // returned. The ids are saved only after posting.
        prefs.edit().putStringSet(POSTED_IDS, posted + due.map { it.id }).apply()
    }

    companion object {
        private const val CHANNEL_ID = "family"
        private const val POSTED_IDS = "posted_ids"

        /**
         * A later call with job id 1 replaces the pending job. Fifteen minutes is the platform's
         * shortest period.
         */
        fun schedule(context: Context) {
            val job = JobInfo.Builder(1, ComponentName(context, NotificationWorker::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                .build()
            context.getSystemService(JobScheduler::class.java).schedule(job)
        }
    }
}
