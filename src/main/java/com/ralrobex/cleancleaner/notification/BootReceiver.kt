/*
 * On every broadcast it receives, it queues NotificationService to reinstall the daily alarms, or
 * reports a boot error to Analytics when context is null.
 */
package com.ralrobex.cleancleaner.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ralrobex.cleancleaner.utils.Analytics

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let{NotificationService.enqueueWork(it, Intent())}?:Analytics.errorBoot()
    }

}
