package com.ralrobex.cleancleaner

import android.database.sqlite.SQLiteDatabase
import android.view.View
import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralrobex.cleancleaner.ads.AdCallbacks
import com.ralrobex.cleancleaner.ads.AdWorker
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdsJobTest {

  private fun field(owner: Any, cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }

  private val interstitial get() = field(AdWorker, AdWorker::class.java, "mInterstitialAd").get(AdWorker) as InterstitialAd

  /** The events and identifies the app's Amplitude client has stored to send. */
  private fun amplitudeStore(): String {
    val helper = field(Amplitude.getInstance(), AmplitudeClient::class.java, "dbHelper").get(Amplitude.getInstance())!!
    val file = field(helper, helper.javaClass, "file").get(helper) as File
    return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
      listOf("events", "identifys").joinToString { table ->
        db.rawQuery("SELECT event FROM $table", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.joinToString() }
      }
    }
  }

  @Before
  fun resetAdWorker() {
    AdWorker.isFailedLoad = false
    AdWorker.isNeedShowInter = false
    AdWorker.unSubscribe()
    field(AdWorker, AdWorker::class.java, "counterFailed").setInt(AdWorker, 0)
  }

  @Test
  fun startInitialisesAdsShowsBannersAndReportsTheStart() {
    val main = AppRun.start()
    assertTrue(AdWorker.isAdInit())
    assertEquals(main.getString(R.string.interstitial_id), interstitial.adUnitId)
    assertTrue(interstitial.isLoading)
    assertEquals(View.VISIBLE, main.findViewById<View>(R.id.banner)!!.visibility)
    main.findViewById<View>(R.id.model)!!.performClick()
    assertEquals(View.VISIBLE, AppRun.next()!!.findViewById<View>(R.id.banner)!!.visibility)

    // Amplitude holds the start event and the A/B user property to send when online.
    var store = ""
    for (i in 1..50) { store = amplitudeStore(); if ("\"AB\"" in store) break; Thread.sleep(100) }
    assertTrue(store, "\"event_type\":\"start\"" in store && "\"\$setOnce\":{\"AB\"" in store)
  }

  @Test
  fun interstitialShowsOnlyWhenLoadedAndRetriesFailedLoads() {
    AppRun.start()
    val sdkListener = interstitial.adListener
    assertFalse(AdWorker.showInter())
    var closed = 0
    AdWorker.showInterWithCallbacks(object : AdCallbacks { override fun onAdClosed() { closed++ } })
    sdkListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR)
    assertEquals(1, closed) // the waiting screen goes on
    AdWorker.unSubscribe()

    // Three retries, then it waits.
    repeat(2) { sdkListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR) }
    assertFalse(AdWorker.isFailedLoad)
    sdkListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR)
    assertTrue(AdWorker.isFailedLoad)
    // checkLoad starts a fresh cycle, and so does a show.
    AdWorker.checkLoad()
    assertFalse(AdWorker.isFailedLoad)
    repeat(4) { sdkListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR) }
    assertTrue(AdWorker.isFailedLoad)
    assertFalse(AdWorker.showInter())
    assertFalse(AdWorker.isFailedLoad)
  }

  @Test
  fun adsOffHidesTheBannersAndTheRemoveAdsTab() {
    PreferencesProvider.setADStatus(false)
    val main = AppRun.start()
    assertEquals(View.GONE, main.findViewById<View>(R.id.banner)!!.visibility)
    assertNull(main.findViewById<BottomNavigationView>(R.id.bnvMainScreen)!!.menu.findItem(R.id.nav_rem))
    assertEquals(View.GONE, main.findViewById<View>(R.id.ivPrem)!!.visibility)
    main.findViewById<View>(R.id.model)!!.performClick()
    assertEquals(View.GONE, AppRun.next()!!.findViewById<View>(R.id.banner)!!.visibility)
  }
}
