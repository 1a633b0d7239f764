/*
 * Keeps a persistent queue of per-file captioning jobs as one JSON object stored under "jobs" in
 * private shared preferences, and schedules WorkManager work to process it. Each queue method
 * reads, edits and rewrites that whole object while holding one lock, so concurrent callers don't
 * overwrite each other's changes. first hands out a job and advance moves its chunk index forward
 * until the job is removed.
 */
package com.weldelia.android

import android.content.Context
import android.content.SharedPreferences
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class CaptionQueue(private val context: Context) {
    private val preferences = context.getSharedPreferences("caption-queue", Context.MODE_PRIVATE)
    private val lock = Any()

    fun progress(file: SourceFile): Pair<Int, Int>? = synchronized(lock) {
        val jobs = JSONObject(preferences.getString("jobs", "{}") ?: "{}")
        val job = jobs.optJSONObject(file.id) ?: return null
        job.optInt("next") to job.optInt("total")
    }

    fun enqueue(file: SourceFile, durationMs: Long, accountID: String) {
        require(durationMs > 0 && accountID.isNotBlank())
        synchronized(lock) {
            val jobs = JSONObject(preferences.getString("jobs", "{}") ?: "{}")
            // Number of 28-second chunks, rounded up
            val total = ((durationMs + 27_999L) / 28_000L).toInt()
            // Reusing the old next index lets re-enqueueing resume rather than restart; for
            // example, 60,000 ms gives total (60,000 + 27,999) / 28,000 = 3.
            val existing = jobs.optJSONObject(file.id)
            jobs.put(file.id, JSONObject()
                .put("source", file.sourceId)
                .put("file", file.fileId)
                .put("account", accountID)
                .put("next", existing?.optInt("next") ?: 0)
                .put("total", total)
                .put("duration", durationMs)
            )
            // commit writes synchronously, so the change is stored before the lock is released.
            preferences.edit().putString("jobs", jobs.toString()).commit()
        }
    }

    /**
     * Returns the commit result, which does not show whether a job for this file existed.
     */
    fun cancel(file: SourceFile): Boolean = synchronized(lock) {
        val jobs = JSONObject(preferences.getString("jobs", "{}") ?: "{}")
        jobs.remove(file.id)
        preferences.edit().putString("jobs", jobs.toString()).commit()
    }

    fun first(): Pair<String, JSONObject>? = synchronized(lock) {
        val jobs = JSONObject(preferences.getString("jobs", "{}") ?: "{}")
        val key = jobs.keys().asSequence().firstOrNull() ?: return null
        key to jobs.getJSONObject(key)
    }

    fun advance(id: String, accountID: String, index: Int) {
        synchronized(lock) {
            val jobs = JSONObject(preferences.getString("jobs", "{}") ?: "{}")
            val job = jobs.optJSONObject(id) ?: return
            // Only the matching account reporting the current chunk counts, so stale or repeated
            // reports change nothing.
            if (job.optString("account") != accountID || job.optInt("next") != index) return
            val next = index + 1
            // With total 3, advancing index 2 gives next 3 and removes the finished job.
            if (next >= job.optInt("total")) jobs.remove(id) else job.put("next", next)
            preferences.edit().putString("jobs", jobs.toString()).commit()
        }
    }

    fun schedule(append: Boolean = false) {
        // Nothing is scheduled while the queue is empty.
        if (first() == null) return
        val request = OneTimeWorkRequest.Builder(CaptionQueueWorker::class.java)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresBatteryNotLow(true)
                .build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.MINUTES)
            .build()
        // KEEP leaves existing work under this name alone, while APPEND_OR_REPLACE chains the new
        // request after it.
        WorkManager.getInstance(context).enqueueUniqueWork("m1player-caption-queue",
            if (append) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP, request)
    }
}
