/*
 * Robolectric test of the junk-clean tab: tapping Clean starts OnlyAnimActivity, which plays its
 * animations, stores the clean-off status and finishes. The test measures uptime across the run,
 * then switches tabs so the delete tab is rebuilt from the stored state, and checks that a second
 * tap starts nothing.
 */
package com.ralrobex.cleancleaner

import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralrobex.cleancleaner.presentation.clean.OnlyAnimActivity
import com.ralrobex.cleancleaner.utils.PreferenceWork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JunkCleanJobTest {
  private fun tab(main: MainActivity): View = main.supportFragmentManager.findFragmentById(R.id.flContainer)!!.requireView()

  @Test
  fun cleanPlaysTheAnimationsThenTheTabReadsCrystalClear() {
    val main = AppRun.start() as MainActivity
    val nav = main.findViewById<BottomNavigationView>(R.id.bnvMainScreen)!!
    nav.selectedItemId = R.id.nav_delete
    AppRun.idle()
    assertEquals("Junk found", tab(main).findViewById<TextView>(R.id.tvStatusClean)!!.text.toString())
    // Uptime before the tap, compared once the animation activity has been returned.
    val start = SystemClock.uptimeMillis()
    tab(main).findViewById<Button>(R.id.btnClean)!!.performClick()

    // The clear animation runs three times, then the complete one once (about 1 s each).
    val anim = AppRun.next() as OnlyAnimActivity
    // 3.9 s allows a little slack under four animations of about a second each, so all of them
    // must have played.
    assertTrue(SystemClock.uptimeMillis() - start >= 3900)
    assertEquals(View.INVISIBLE, anim.findViewById<View>(R.id.lavClear)!!.visibility)
    assertEquals(View.VISIBLE, anim.findViewById<View>(R.id.lavComplete)!!.visibility)
    assertTrue(anim.isFinishing)
    // The stored status is what the rebuilt tab reads below.
    assertEquals(Config.CLEAN_STATUS_OFF, PreferenceWork.getCleanStatus())

    // Back on the main screen the tab reads its stored state when shown again.
    nav.selectedItemId = R.id.nav_boost
    AppRun.idle()
    nav.selectedItemId = R.id.nav_delete
    AppRun.idle()
    assertEquals("Crystal clear", tab(main).findViewById<TextView>(R.id.tvStatusClean)!!.text.toString())
    assertEquals("Cleared", tab(main).findViewById<Button>(R.id.btnClean)!!.text.toString())
    tab(main).findViewById<Button>(R.id.btnClean)!!.performClick()
    // Once cleared, the button starts no activity.
    assertEquals(null, shadowOf(AppRun.app).nextStartedActivity)
  }
}
