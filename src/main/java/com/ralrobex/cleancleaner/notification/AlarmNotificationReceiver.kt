/*
 * Posts a daily reminder notification and manages the repeating alarm that triggers it. start
 * works out the next 15:00 and hands it to startAlarm together with R.string.detail_notification.
 * startAlarm sets a daily RTC_WAKEUP alarm whose broadcast comes back to onReceive carrying that
 * id under a package-prefixed extra key. onReceive uses the id both as the string resource for the
 * text and as the notification id, bumps the shared notify counter in PreferencesProvider and
 * reports it to Analytics, then vibrates and plays the default sound itself. stop rebuilds the
 * same PendingIntent to cancel it, removes a shown notification with that id and records the
 * disabled status.
 */
package com.ralrobex.cleancleaner.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.ralrobex.cleancleaner.Config
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.SplashAct
import com.ralrobex.cleancleaner.utils.Analytics
import com.ralrobex.cleancleaner.utils.PreferencesProvider

import java.util.Calendar

class AlarmNotificationReceiver : BroadcastReceiver() {

    /**
     * A null context makes this do nothing, and a null intent only logs. The extra key must match
     * the one built in getPendingIntent (package name plus "NotificationId"), or the id read below
     * falls back to 0.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("kkk", "AlarmNotificationReceiver !=")
        if (context != null) {
            Log.e("kkk", "AlarmNotificationReceiver")
            val idKey = context.packageName + notificationId

            intent?.let {

                // The value is a string resource id, e.g. R.string.detail_notification as
                // scheduled by start. It becomes both the text and the notification id, so a later
                // post with the same id replaces the earlier one.
                val id = it.getIntExtra(idKey, 0)
                val channelID: String = context.packageName + "_channel_01"
                val mChannelName: CharSequence = context.getString(R.string.notif_head)
                val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val pattern = longArrayOf(0, 500L)

                Log.d("kkk", context.getString(id))

                // Tapping opens SplashAct flagged with OPEN_FROM_NOTIFY. FLAG_ONE_SHOT lets this
                // PendingIntent be sent only once.
                val contentIntent = PendingIntent.getActivity(
                    context, 0, Intent(context, SplashAct::class.java)
                        .putExtra(Config.OPEN_FROM_NOTIFY, Config.OPEN_FROM_NOTIFY),
                    PendingIntent.FLAG_ONE_SHOT
                )
                val notificationManager: NotificationManagerCompat =
                    NotificationManagerCompat.from(context.applicationContext)
                // Channels exist only from Android O. There the channel's sound, lights, vibration
                // and lockscreen settings govern the notification, while the matching builder
                // values below serve older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.d("kkk", "create notification chanel")
                    val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(
                            AudioAttributes.CONTENT_TYPE_SONIFICATION
                        )
                        .build()
                    val mNotificationChannel =
                        NotificationChannel(
                            channelID,
                            mChannelName,
                            NotificationManager.IMPORTANCE_HIGH
                        )
                    mNotificationChannel.enableLights(true)
                    mNotificationChannel.setSound(sound, audioAttributes)
                    mNotificationChannel.lightColor = Color.RED
                    mNotificationChannel.vibrationPattern = pattern
                    mNotificationChannel.importance = NotificationManager.IMPORTANCE_HIGH
                    mNotificationChannel.enableVibration(true)
                    mNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    notificationManager.createNotificationChannel(mNotificationChannel)
                }
                val notification =
                    NotificationCompat.Builder(context, channelID)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(
                            context.getString(id)
                        )
                        .setSmallIcon(R.drawable.ic_notification)
                        .setChannelId(channelID)
                        .setContentIntent(contentIntent)
                        .setColor(Color.RED)
                        .setSound(sound)
                        .setVibrate(pattern)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setCategory("sys")
                        .build()
                notificationManager.notify(id, notification)
                // Throws if notifyCount is null. The incremented value is stored first, then sent
                // to Analytics as a string.
                val count = PreferencesProvider.notifyCount!! + 1
                PreferencesProvider.notifyCount = count
                Analytics.setCountNotify(count.toString())
                Analytics.showNotification()
                (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(500)
                // Vibration and the default ringtone are triggered directly here, on top of the
                // sound and vibration set on the notification. getRingtone can return null, in
                // which case nothing plays.
                val r = RingtoneManager.getRingtone(
                    context.applicationContext,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                )
                r?.play()
            }

        }
    }

    companion object {
        private const val notificationId = "NotificationId"

        /**
         * The request code is the id, so each id gets its own broadcast PendingIntent. Android
         * ignores extras when matching PendingIntents, so start and stop obtain the same token for
         * the same id.
         */
        private fun getPendingIntent(context: Context, id: Int): PendingIntent {
            val idKey = context.packageName + notificationId
            val intent = Intent(context, AlarmNotificationReceiver::class.java)
            intent.putExtra(idKey, id)
            return PendingIntent.getBroadcast(context, id, intent, 0)
        }

        fun start(context: Context?) {
            Log.e("kkk", "start")
            if (context == null) return
            // get a Calendar object with current time
            val cal = Calendar.getInstance()
            val cur = Calendar.getInstance()
            // Example: at 16:30 cur is after today's 15:00:00, so the first alarm moves to 15:00
            // tomorrow; at 09:00 it stays at 15:00 today.
            cal[Calendar.HOUR_OF_DAY] = 15
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            if (cur.after(cal)) { // if the time for today has already passed, schedule the first alarm for the next day
                cal.add(Calendar.DATE, 1)
            }

            startAlarm(
                context,
                R.string.detail_notification,
                cal.timeInMillis
                )
            // The enabled status is recorded only after the alarm is set; stop records false.
            PreferencesProvider.setNotificationStatus(true)
        }

        private fun startAlarm(context: Context, id: Int, timeInMilliseconds: Long) {
            val calendar = Calendar.getInstance() //future date
            calendar.timeInMillis = timeInMilliseconds

            Log.d("kkk", calendar.time.toString())

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Fires first at timeInMilliseconds, then every INTERVAL_DAY, waking the device;
            // repeating alarms may be delivered inexactly by the system.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                timeInMilliseconds,
                AlarmManager.INTERVAL_DAY,
                getPendingIntent(
                    context,
                    id
                )
            )
        }

        /**
         * A null context is ignored. This must use the same id as start, so getPendingIntent
         * returns the token the alarm holds and the cancel targets the same notification id.
         */
        fun stop(context: Context?) {
            if (context != null) {
                getPendingIntent(
                    context,
                    R.string.detail_notification).cancel()
                Log.e("kkk", "stop")
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(R.string.detail_notification)
                PreferencesProvider.setNotificationStatus(false)
            }
        }

    }
}
