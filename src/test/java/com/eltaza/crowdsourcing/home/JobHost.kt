package com.eltaza.crowdsourcing.home

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import androidx.core.app.JobIntentService
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

/** The job host: JobScheduler keeps each enqueued work item, and [runAll] hands them to their service as Android does. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class JobHost : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        queue += job.service.className to work.intent
        return super.enqueue(job, work)
    }

    companion object {
        private val queue = mutableListOf<Pair<String, Intent>>()

        /** Starts each queued job's service and runs its work (JobIntentService's onHandleWork). */
        fun runAll() {
            while (queue.isNotEmpty()) {
                val (name, work) = queue.removeAt(0)
                @Suppress("UNCHECKED_CAST")
                val service = Robolectric.buildService(Class.forName(name) as Class<Service>).create().get()
                JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                    .apply { isAccessible = true }.invoke(service, work)
            }
        }
    }
}
