package com.ralrobex.cleancleaner

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.ralrobex.cleancleaner.ads.AdWorker
import com.ralrobex.cleancleaner.presentation.cooling.CPUCoolerFragment
import com.ralrobex.cleancleaner.presentation.filescanner.MainCleaningFragment
import com.ralrobex.cleancleaner.utils.Analytics
import com.ralrobex.cleancleaner.utils.PreferencesProvider

import kotlin.random.Random

/**
 * The launcher: reports the start, stores the A/B version once, prepares ads and the cooler list,
 * then hands over to MainActivity (with the file cleaner on top when opened from a notification).
 */
class SplashAct : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val from = intent.getStringExtra(Config.OPEN_FROM_NOTIFY)
    when (from) {
      null -> Analytics.start()
      Config.OPEN_FROM_NOTIFY_EVENING -> Analytics.openFromNotifyEvening()
      else -> Analytics.openFromNotify()
    }
    if (PreferencesProvider.getVer() == -1) {
      val version = Random.nextInt(5)
      PreferencesProvider.setVer(version)
      Analytics.setABVersion(version.toString())
    }
    AdWorker.init(applicationContext)
    CPUCoolerFragment.listCleanApp = CPUCoolerFragment.prepareListApp(this)
    startActivity(Intent(this, MainActivity::class.java))
    if (from != null) {
      AnyFragmentActivity.getIntent(this, MainCleaningFragment.newInstance())?.let { startActivity(it) }
    }
    finish()
  }
}
