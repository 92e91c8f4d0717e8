/*
 * Checks that a plain launch lands on MainActivity with the boost tab selected, BoostFragment in
 * flContainer and the charge_booster string as the title; the title is compared against the
 * resource rather than literal text.
 */
package com.ralrobex.cleancleaner

import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralrobex.cleancleaner.presentation.boost.BoostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun launcherIntentReachesMainActivityOnTheBoostTab() {
    val main = AppRun.start() as MainActivity
    assertEquals(R.id.nav_boost, main.findViewById<BottomNavigationView>(R.id.bnvMainScreen)!!.selectedItemId)
    assertTrue(main.supportFragmentManager.findFragmentById(R.id.flContainer) is BoostFragment)
    assertEquals(main.getString(R.string.charge_booster), main.findViewById<TextView>(R.id.tvTitle)!!.text.toString())
  }
}
