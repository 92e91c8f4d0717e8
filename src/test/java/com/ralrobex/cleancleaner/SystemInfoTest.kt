/*
 * Covers the device-info screen that opens when the model text on the starting fragment is tapped:
 * its header, its row list, its back button, and the premium button that leads to PremiumFragment.
 * The shared row map is emptied through reflection before each test, so setup throws if that field
 * is renamed. The identifier test calls getSerial directly and uses Robolectric's permission and
 * telephony shadows to control what is revealed.
 */
package com.ralrobex.cleancleaner

import android.Manifest
import android.os.Build
import android.telephony.TelephonyManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrobex.cleancleaner.presentation.info.InfoVH
import com.ralrobex.cleancleaner.presentation.info.InfoViewModel
import com.ralrobex.cleancleaner.presentation.premium.PremiumFragment
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemInfoTest {
  /** The rows live in InfoViewModel's companion map, which outlives a test. */
  @Before
  fun clearRows() = (InfoViewModel::class.java.getDeclaredField("sharedInfoMap").apply { isAccessible = true }
    .get(null) as MutableMap<*, *>).clear()

  /**
   * Taps the model text inside the fragment MainActivity starts with; requireView throws if that
   * fragment has no view, and the cast fails if the next activity is not AnyFragmentActivity.
   */
  private fun openInfo(): AnyFragmentActivity {
    val main = AppRun.start() as MainActivity
    main.supportFragmentManager.findFragmentById(R.id.flContainer)!!.requireView()
      .findViewById<TextView>(R.id.model)!!.performClick()
    return AppRun.next() as AnyFragmentActivity
  }

  @Test
  fun deviceModelOpensTheBuildInfoListAndBackClosesIt() {
    val info = openInfo()
    assertEquals("Android " + Build.VERSION.RELEASE, info.findViewById<TextView>(R.id.androidVersion)!!.text.toString())
    assertTrue(info.findViewById<TextView>(R.id.releasseDate)!!.text.startsWith("Released: "))
    val list = info.findViewById<RecyclerView>(R.id.infoRecycler)!!
    // Nineteen rows are expected, the first being Model with Build.MODEL; getChildAt returns null
    // unless the list has been laid out.
    assertEquals(19, list.adapter!!.itemCount)
    val first = list.getChildAt(0)
    assertEquals("Model", first.findViewById<TextView>(R.id.name)!!.text.toString())
    assertEquals(Build.MODEL, first.findViewById<TextView>(R.id.value)!!.text.toString())
    info.findViewById<View>(R.id.back)!!.performClick()
    assertTrue(info.isFinishing)
  }

  @Test
  fun premiumButtonOpensTheStoredAbLayoutOnlyWithAdsOn() {
    // Layout version 2 makes the premium screen host PremiumFragment with the btnBuyC layout.
    PreferencesProvider.setVer(2)
    openInfo().findViewById<View>(R.id.openPremium)!!.performClick()
    val premium = AppRun.next() as AnyFragmentActivity
    assertTrue(premium.supportFragmentManager.findFragmentById(R.id.container) is PremiumFragment)
    assertNotNull(premium.findViewById<View>(R.id.btnBuyC))

    // With ads off, a freshly opened info screen hides the button as INVISIBLE, which keeps its
    // space, rather than GONE.
    PreferencesProvider.setADStatus(false)
    assertEquals(View.INVISIBLE, openInfo().findViewById<View>(R.id.openPremium)!!.visibility)
  }

  @Test
  fun serialAndImeiOnlyWithPhoneStateAndAnEmptyValueShowsADash() {
    // Without READ_PHONE_STATE, getSerial adds no Serial row at all.
    assertFalse(InfoViewModel().apply { getSerial(AppRun.app) }.systemInfoMap.containsKey("Serial"))
    shadowOf(AppRun.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    val rows = InfoViewModel().apply { getSerial(AppRun.app) }.systemInfoMap.entries
    assertTrue(rows.any { it.key == "Serial" })
    val vh = InfoVH(FrameLayout(AppRun.app))
    // The IMEI row is bound through a real InfoVH, which shows a dash as its value here.
    vh.bind(rows.single { it.key == "IMEI" })
    assertEquals("-", vh.itemView.findViewById<TextView>(R.id.value)!!.text.toString())
    // From Android 10 the identifiers are refused to ordinary apps even with the permission.
    shadowOf(AppRun.app.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
    // With the telephony shadow refusing access, the IMEI row is still present but holds an empty
    // string.
    assertEquals("", InfoViewModel().apply { getSerial(AppRun.app) }.systemInfoMap["IMEI"])
  }
}
