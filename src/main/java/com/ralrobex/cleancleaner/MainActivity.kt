/*
 * Main screen with bottom navigation switching among five fragments, each tab also setting the
 * title and the top bar visibility from parallel maps keyed by menu item id. onCreate schedules
 * two daily broadcast alarms, switches the boost and clean preferences on, removes the premium tab
 * and icon when ads are off, and selects the boost tab, which runs the listener to show its
 * fragment. Back from any other tab returns to boost instead of closing the activity.
 */
package com.ralrobex.cleancleaner

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.ralrobex.cleancleaner.ads.AdWorker
import com.ralrobex.cleancleaner.notification.new_.AlarmReceiver
import com.ralrobex.cleancleaner.notification.new_.EveningReceiver
import com.ralrobex.cleancleaner.presentation.battery.FirstFragment
import com.ralrobex.cleancleaner.presentation.boost.BoostFragment
import com.ralrobex.cleancleaner.presentation.clean.CleanFragment
import com.ralrobex.cleancleaner.presentation.cooling.CPUCoolerFragment
import com.ralrobex.cleancleaner.presentation.premium.NewPremiumFragment
import com.ralrobex.cleancleaner.utils.PreferenceWork
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import com.ralrobex.cleancleaner.utils.sub.SubscriptionProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Calendar

class MainActivity : AppCompatActivity(R.layout.activity_main) {

  /**
   * Created once with the activity, so switching back to a tab reuses the same fragment instance.
   */
  private val fragmentMap = mapOf(
    R.id.nav_boost to BoostFragment(),
    R.id.nav_battery to FirstFragment.newInstance(),
    R.id.nav_fan to CPUCoolerFragment.newInstance(),
    R.id.nav_delete to CleanFragment(),
    R.id.nav_rem to NewPremiumFragment()
  )

  private val titleMap = mapOf(
    R.id.nav_boost to R.string.charge_booster,
    R.id.nav_battery to R.string.battery_saver,
    R.id.nav_fan to R.string.cpu_cooler,
    R.id.nav_delete to R.string.junk_cleaner,
    R.id.nav_rem to R.string.remove_ads
  )

  /**
   * Only the premium tab hides the top bar; an id missing from the map also falls back to GONE.
   */
  private val visibility = mapOf(
    R.id.nav_boost to View.VISIBLE,
    R.id.nav_battery to View.VISIBLE,
    R.id.nav_fan to View.VISIBLE,
    R.id.nav_delete to View.VISIBLE,
    R.id.nav_rem to View.GONE
  )
  /**
   * Set only when AdWorker.showInter() returns true, so later tab switches keep trying until one
   * interstitial has been shown in this activity instance.
   */
  var isShowedInter = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setNotify()
    setNotifyEvening()

    PreferenceWork.setBoostOn()
    PreferenceWork.setCleanOn()

    findViewById<BottomNavigationView>(R.id.bnvMainScreen).setOnNavigationItemSelectedListener {

      supportFragmentManager
        .beginTransaction()
        .replace(R.id.flContainer, fragmentMap[it.itemId] ?: Fragment())
        .commit()
      findViewById<AppCompatTextView>(R.id.tvTitle)
        .text = getString(titleMap[it.itemId] ?: R.string.app_name)
      findViewById<FrameLayout>(R.id.flTop)
        .visibility = visibility[it.itemId] ?: View.GONE

      if (isShowedInter.not()) {
       if (AdWorker.showInter()){
         isShowedInter = true
       }
      }
      // Returning true lets the navigation view mark the tapped item as selected.
      true
    }

    if (!PreferencesProvider.isADEnabled) {
      findViewById<BottomNavigationView>(R.id.bnvMainScreen).menu.removeItem(R.id.nav_rem)
      findViewById<AppCompatImageView>(R.id.ivPrem).visibility = View.GONE
    } else {
      findViewById<AppCompatImageView>(R.id.ivPrem).setOnClickListener {
        findViewById<BottomNavigationView>(R.id.bnvMainScreen).selectedItemId = R.id.nav_rem
      }
    }

    // Must come after the listener is set, since setting selectedItemId calls the listener and
    // that is what puts the first fragment on screen.
    findViewById<BottomNavigationView>(R.id.bnvMainScreen).selectedItemId = R.id.nav_boost

    if (PreferencesProvider.isADEnabled) {
      findViewById<View>(R.id.banner).visibility = View.VISIBLE
      val adView = findViewById<View>(R.id.banner).findViewById<AdView>(com.superclean.cleancleaner.R.id.adView)
      adView.loadAd(AdRequest.Builder().build())
    }

    findViewById<AppCompatTextView>(R.id.tvTitle).isSelected = true
  }

  /**
   * Schedules EveningReceiver daily at 11:42 local time; its broadcast PendingIntent has request
   * code 0 like the one in setNotify, but targets a different receiver class, so the two alarms
   * stay separate.
   */
  private fun setNotifyEvening() {

    val firingCal = Calendar.getInstance()
    val currentCal = Calendar.getInstance()

    firingCal[Calendar.HOUR_OF_DAY] = 11 // установить час, когда сработает будильник
    firingCal[Calendar.MINUTE] = 42
    firingCal[Calendar.SECOND] = 0

    val intent = Intent(this, EveningReceiver::class.java)
    val pendingIntent: PendingIntent =
        PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

    // If that time has already passed today the first run moves to tomorrow: at 14:00 it becomes
    // 11:42 the next day, while at 09:00 it stays today.
    if (currentCal.after(firingCal)) {
      firingCal.add(Calendar.DATE, 1)
    }

    val alarmManager: AlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
    alarmManager.setRepeating(
        AlarmManager.RTC_WAKEUP,
        firingCal.timeInMillis,
        AlarmManager.INTERVAL_DAY,
        pendingIntent
    )
  }

  /**
   * Schedules AlarmReceiver daily at 11:41; with FLAG_UPDATE_CURRENT and an equal intent, each
   * onCreate replaces the earlier alarm rather than adding another.
   */
  private fun setNotify() {

    val firingCal = Calendar.getInstance()
    val currentCal = Calendar.getInstance()

    firingCal[Calendar.HOUR_OF_DAY] = 11 // установить час, когда сработает будильник
    firingCal[Calendar.MINUTE] = 41
    firingCal[Calendar.SECOND] = 0

    val intent = Intent(this, AlarmReceiver::class.java)
    val pendingIntent: PendingIntent =
        PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

    if (currentCal.after(firingCal)) {
      firingCal.add(Calendar.DATE, 1)
    }

    val alarmManager: AlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
    alarmManager.setRepeating(
        AlarmManager.RTC_WAKEUP,
        firingCal.timeInMillis,
        AlarmManager.INTERVAL_DAY,
        pendingIntent
    )
  }

  override fun onResume() {
    super.onResume()
    // Asks SubscriptionProvider for the price of Config.SUB_ID on every resume.
    SubscriptionProvider.startGettingPrice(Config.SUB_ID)
  }

  override fun onBackPressed() {
    // On the boost tab back behaves normally; on any other tab it selects boost and shows its
    // fragment and title instead.
    if (findViewById<BottomNavigationView>(R.id.bnvMainScreen).selectedItemId == R.id.nav_boost) {
      super.onBackPressed()
    } else {
      findViewById<BottomNavigationView>(R.id.bnvMainScreen).selectedItemId = R.id.nav_boost
      supportFragmentManager
        .beginTransaction()
        .replace(R.id.flContainer, fragmentMap.getValue(R.id.nav_boost))
        .commit()
      findViewById<AppCompatTextView>(R.id.tvTitle).text =
        getString(titleMap.getValue(R.id.nav_boost))
    }
  }

}
