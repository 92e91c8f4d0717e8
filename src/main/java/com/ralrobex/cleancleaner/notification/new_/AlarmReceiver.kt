/*
 * Builds and posts the afternoon notification when the alarm from TimeInstaller.installNotifyTime
 * fires. Tapping it opens SplashAct marked with OPEN_FROM_NOTIFY_DAY through a TaskStackBuilder
 * PendingIntent. On Android O and later it creates the channel named on the builder before
 * posting. It then increments the day counter in PreferencesProvider, reports the new count to
 * Analytics and posts with notification id 0.
 */
package com.ralrobex.cleancleaner.notification.new_

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import com.ralrobex.cleancleaner.Config
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.SplashAct
import com.ralrobex.cleancleaner.utils.Analytics
import com.ralrobex.cleancleaner.utils.PreferencesProvider

class AlarmReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Same value as EveningReceiver's CHANNEL_ID, so both receivers post to one channel and
         * share its settings.
         */
        private var CHANNEL_ID = "com.ralrobex.cleancleaner.channelId"
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        val resultIntent: Intent = Intent(context, SplashAct::class.java)
            .putExtra(Config.OPEN_FROM_NOTIFY, Config.OPEN_FROM_NOTIFY_DAY)

        val pattern = longArrayOf(0, 500L)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val stackBuilder =
            TaskStackBuilder.create(context)
        stackBuilder.addNextIntent(resultIntent)

        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is kept and its extras
        // are replaced by those of the latest resultIntent.
        val resultPendingIntent: PendingIntent? =
            stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        // On O and later a notification must name a channel, hence setChannelId; older versions
        // use the sound and vibration set on the builder.
        val builder = Notification.Builder(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID)
        }

        // Throws if context is null, although the Intent and TaskStackBuilder above were already
        // given it.
        val notification = builder
            .setContentTitle(context!!.getString(R.string.title_notefication))
            .setContentText(context.getString(R.string.detail_notification))
            .setAutoCancel(true)
            .setVibrate(pattern)
            .setSmallIcon(R.drawable.ic_notification)
            .setDefaults(Notification.DEFAULT_SOUND)  // Set default sound for the notification
            .setSound(defaultSoundUri)
            .setContentIntent(resultPendingIntent)
            .build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel must exist before notify, so it is created here, after building but before
        // posting. Re-creating an existing channel id on each alarm is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.resources.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )

            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            channel.enableLights(true)
            channel.setSound(defaultSoundUri, audioAttributes)
            channel.lightColor = Color.RED
            channel.vibrationPattern = pattern
            channel.enableVibration(true)
            channel.lockscreenVisibility =
                Notification.VISIBILITY_PUBLIC

            notificationManager.createNotificationChannel(channel)
        }

        // Throws if notifyCount is null. This is the same counter AlarmNotificationReceiver
        // increments.
        val count = PreferencesProvider.notifyCount!! + 1
        PreferencesProvider.notifyCount = count
        Analytics.setCountNotify(count.toString())
        Analytics.showNotification()
        // EveningReceiver also posts with id 0, so whichever posts later replaces the other while
        // it is still shown.
        notificationManager.notify(0, notification)

    }

}
