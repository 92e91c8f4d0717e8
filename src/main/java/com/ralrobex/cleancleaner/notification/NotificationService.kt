/*
 * Background job that reinstalls both daily alarms through TimeInstaller. BootReceiver enqueues it
 * with an empty Intent, which onHandleWork ignores. All enqueued work uses JOB_ID 1, so
 * JobIntentService runs it as one job.
 */
package com.ralrobex.cleancleaner.notification

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.ralrobex.cleancleaner.notification.new_.TimeInstaller

class NotificationService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        TimeInstaller.installNotifyTime(applicationContext)
        TimeInstaller.installNotifyEveningTime(applicationContext)
    }

    companion object  {
        private const val JOB_ID = 1
        fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(
                context, NotificationService::class.java,
                JOB_ID, work
            )
        }
    }
}
