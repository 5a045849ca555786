/*
 * Registers two runs of the same job service with the platform JobScheduler: a periodic one
 * needing any network, and a short-delay one-shot. schedule adds the periodic job only when none
 * is pending, then always queues the one-shot, which scheduleFastFollowUp can also queue alone.
 */
package com.example.services

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

/** Schedules [UpdateSyncJobService] as a periodic job plus a fast one-shot follow-up. */
object UpdateSyncScheduler {
    /**
     * Separate ids let both jobs coexist, since scheduling under a pending id replaces that job.
     */
    private const val SYNC_JOB_ID = 9_042
    private const val FAST_SYNC_JOB_ID = 9_043
    private const val PERIODIC_INTERVAL_MS = 15 * 60 * 1000L
    private const val FAST_MIN_LATENCY_MS = 15_000L
    private const val FAST_MAX_DEADLINE_MS = 30_000L

    fun schedule(context: Context) {
        val appCtx = context.applicationContext
        val scheduler = appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
        val component = ComponentName(appCtx, UpdateSyncJobService::class.java)

        // Scheduling again would replace the pending job and restart its interval.
        if (scheduler.getPendingJob(SYNC_JOB_ID) == null) {
            val periodicJob = JobInfo.Builder(SYNC_JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIODIC_INTERVAL_MS)
                .build()
            // Scheduling errors are swallowed, so callers never see them.
            runCatching { scheduler.schedule(periodicJob) }
        }

        scheduleFastFollowUp(appCtx)
    }

    /** Schedules a one-shot run 15 to 30 seconds from now, replacing any pending one. */
    fun scheduleFastFollowUp(context: Context) {
        val appCtx = context.applicationContext
        val scheduler = appCtx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
        val component = ComponentName(appCtx, UpdateSyncJobService::class.java)
        // The override deadline makes it run by 30 s even if no network is available.
        val fastJob = JobInfo.Builder(FAST_SYNC_JOB_ID, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(FAST_MIN_LATENCY_MS)
            .setOverrideDeadline(FAST_MAX_DEADLINE_MS)
            .build()
        runCatching { scheduler.schedule(fastJob) }
    }
}
