/*
 * Sets the two daily repeating wake-up alarms: 15:00 for AlarmReceiver and 21:00 for
 * EveningReceiver. Each method works out the next occurrence of its hour, wraps an explicit
 * broadcast in a PendingIntent and passes it to AlarmManager with INTERVAL_DAY. The two methods
 * are independent and may be called in either order.
 */
package com.ralrobex.cleancleaner.notification.new_

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import java.util.Calendar

object TimeInstaller {

    fun installNotifyTime(context: Context) {
        val cal = Calendar.getInstance()
        val cur = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 15)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        if (cur.after(cal)) { // if the time for today has already passed, schedule the first alarm for the next day
            cal.add(Calendar.DATE, 1)
        }
        val intent = Intent(context, AlarmReceiver::class.java)
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this receiver and request code
        // 0. Calling again, as happens after boot, leaves only the newly set alarm able to
        // deliver.
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            cal.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            pendingIntent
        )
    }

    fun installNotifyEveningTime(context: Context) {
        val cal = Calendar.getInstance()
        val cur = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 21)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        // Example: at 22:10 today's 21:00:00 has passed, so the first evening alarm is tomorrow at
        // 21:00; at 20:00 it is today.
        if (cur.after(cal)) { // if the time for today has already passed, schedule the first alarm for the next day
            cal.add(Calendar.DATE, 1)
        }
        val intent = Intent(context, EveningReceiver::class.java)
        // The request code 0 matches the afternoon alarm, but the explicit EveningReceiver
        // component keeps the two PendingIntents distinct.
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            cal.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            pendingIntent
        )
    }
}
