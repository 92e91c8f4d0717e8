/*
 * Robolectric tests for the reminder alarms and their notifications. alarm finds the single
 * scheduled alarm whose PendingIntent targets a receiver, clockAt shifts the local clock by
 * replacing the default time zone, and minutesFromMidnight turns a trigger time into minutes past
 * today's local midnight. The tests fire alarms and check posted notifications, per-alarm
 * counters, boot-time rescheduling through NotificationService, and the start and stop of the
 * older AlarmNotificationReceiver. The zone changed by clockAt is restored after each test.
 */
package com.ralrobex.cleancleaner

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import com.ralrobex.cleancleaner.notification.AlarmNotificationReceiver
import com.ralrobex.cleancleaner.notification.NotificationService
import com.ralrobex.cleancleaner.notification.new_.AlarmReceiver
import com.ralrobex.cleancleaner.notification.new_.EveningReceiver
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ReminderJobTest {
  /**
   * Captured at construction so restoreZone can undo clockAt.
   */
  private val zone = TimeZone.getDefault()
  private val app get() = AppRun.app
  private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
  private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  @After
  fun restoreZone() = TimeZone.setDefault(zone)

  private fun alarm(receiver: Class<*>): ScheduledAlarm =
    alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component!!.className == receiver.name }

  /** Makes the local clock read [hour]:00 now, through the default time zone. */
  private fun clockAt(hour: Int) {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    // Offset that makes local time read hour:00, folded into -720..719 minutes; +2880 keeps the
    // dividend positive. At 10:30 UTC, hour 18 gives (1080 - 600 - 30 + 3600) % 1440 - 720 = 450,
    // i.e. UTC+7:30.
    val minutes = (hour * 60 - utc[Calendar.HOUR_OF_DAY] * 60 - utc[Calendar.MINUTE] + 2880 + 720) % 1440 - 720
    TimeZone.setDefault(SimpleTimeZone(minutes * 60000, "test"))
  }

  /** Minutes from today's local midnight to the alarm's first firing. */
  private fun minutesFromMidnight(alarm: ScheduledAlarm): Long {
    // Today's date at 00:00:00.000 in the current default zone.
    val midnight = Calendar.getInstance().apply { set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DATE), 0, 0, 0); set(Calendar.MILLISECOND, 0) }
    // Integer division truncates to whole minutes.
    return (alarm.triggerAtTime - midnight.timeInMillis) / 60000
  }

  @Test
  fun firedDayAlarmPostsItsNotificationWhoseTapOpensTheApp() {
    AppRun.start()
    alarms.fireAlarm(alarm(AlarmReceiver::class.java))
    AppRun.idle()
    val posted = shadowOf(nm).allNotifications.single()
    assertNotNull(nm.getNotificationChannel(posted.channelId))
    // notifyCount counts day-alarm firings only.
    assertEquals(1, PreferencesProvider.notifyCount)
    posted.contentIntent.send()
    val tap = shadowOf(app).nextStartedActivity
    assertEquals(SplashAct::class.java.name, tap.component!!.className)
    assertEquals(Config.OPEN_FROM_NOTIFY_DAY, tap.getStringExtra(Config.OPEN_FROM_NOTIFY))
    // The tap targets SplashAct with the day extra, and starting it leads to the cleaning screen's
    // host.
    assertTrue(AppRun.start(tap) is AnyFragmentActivity)
  }

  @Test
  fun eachAlarmCountsItsOwnFirings() {
    AppRun.start()
    alarms.fireAlarm(alarm(AlarmReceiver::class.java))
    alarms.fireAlarm(alarm(AlarmReceiver::class.java))
    alarms.fireAlarm(alarm(EveningReceiver::class.java))
    AppRun.idle()
    assertEquals(2, PreferencesProvider.notifyCount)
    assertEquals(1, PreferencesProvider.notifyEveningCount)
    // Three firings leave one notification showing notif_body.
    assertEquals(app.getString(R.string.notif_body), shadowOf(shadowOf(nm).allNotifications.single()).contentText)
  }

  @Test
  fun bootReinstallsBothAlarmsTodayOrTomorrow() {
    clockAt(18)
    val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
    // Exactly one receiver in the app answers boot.
    assertEquals(1, app.packageManager.queryBroadcastReceivers(boot, 0).size)
    app.sendBroadcast(boot)
    AppRun.idle()
    val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
    assertEquals(NotificationService::class.java.name, job.service.className)
    val service = Robolectric.buildService(NotificationService::class.java).create().get()
    // onHandleWork is not public, so it is called by reflection on a created service.
    NotificationService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
      .apply { isAccessible = true }.invoke(service, Intent())
    // At 18:00 the 15:00 day alarm has passed and moves to tomorrow, 24 + 15 hours on; the 21:00
    // evening alarm is still ahead today.
    assertEquals((24 + 15) * 60L, minutesFromMidnight(alarm(AlarmReceiver::class.java)))
    assertEquals(21 * 60L, minutesFromMidnight(alarm(EveningReceiver::class.java)))
  }

  @Test
  fun olderReminderStartsAtFifteenPostsItsTextAndStops() {
    // At 12:00 the 15:00 start is still today.
    clockAt(12)
    AlarmNotificationReceiver.start(app)
    val scheduled = alarm(AlarmNotificationReceiver::class.java)
    assertEquals(15 * 60L, minutesFromMidnight(scheduled))
    assertTrue(PreferencesProvider.isNotificationEnabled())
    alarms.fireAlarm(scheduled)
    AppRun.idle()
    // The notification id is the string resource id itself.
    val posted = shadowOf(nm).getNotification(R.string.detail_notification)
    assertEquals(app.getString(R.string.detail_notification), shadowOf(posted).contentText)

    // Stopping cancels the PendingIntent, clears notifications and turns the enabled preference
    // off.
    AlarmNotificationReceiver.stop(app)
    assertTrue(shadowOf(scheduled.operation).isCanceled)
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
    assertFalse(PreferencesProvider.isNotificationEnabled())
  }
}
