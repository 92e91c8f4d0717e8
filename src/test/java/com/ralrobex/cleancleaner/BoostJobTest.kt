/*
 * Robolectric tests drive the boost tab of MainActivity against a shadowed ActivityManager and
 * package manager. A @Before step fixes the memory figures so the tab's readouts can be predicted,
 * install registers fake packages with chosen flags, and boostView fetches the fragment view
 * hosted in flContainer. One test taps Optimize and advances the main looper's clock to watch the
 * progress bar and the killed package. The other checks the memory text, the rocket animation and
 * that the optimized state survives a tab switch.
 */
package com.ralrobex.cleancleaner

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralrobex.cleancleaner.utils.PreferenceWork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BoostJobTest {
  /**
   * A getter, so each use reads the shadow of the current test's ActivityManager rather than one
   * captured earlier.
   */
  private val am get() = shadowOf(AppRun.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)

  @Before
  fun memory() = am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4096L shl 20; availMem = 1536L shl 20 })

  private fun install(name: String, flags: Int) = shadowOf(AppRun.app.packageManager).installPackage(
    PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags } })

  private fun boostView(main: MainActivity): View = main.supportFragmentManager.findFragmentById(R.id.flContainer)!!.requireView()

  @Test
  fun optimizeOnTheBoostTabKillsOtherAppsThenStaysOptimized() {
    install("com.example.user", 0)
    // Only the package without FLAG_SYSTEM is expected as the killed background package at the
    // end.
    install("org.example.system", ApplicationInfo.FLAG_SYSTEM)
    val main = AppRun.start() as MainActivity
    val view = boostView(main)
    val button = view.findViewById<Button>(R.id.btnOptimize)!!
    assertEquals("Optimize", button.text.toString())
    button.performClick()
    // Two seconds in, the run is still going, so the progress bar shows and the button is hidden.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals(View.VISIBLE, view.findViewById<View>(R.id.pbOptimize)!!.visibility)
    assertEquals(View.INVISIBLE, button.visibility)
    // Six more seconds of looper time lets the run finish and restore the button.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    assertEquals(View.GONE, view.findViewById<View>(R.id.pbOptimize)!!.visibility)
    assertEquals("Optimized", button.text.toString())
    // backgroundPackage holds the last package passed to killBackgroundProcesses, so the system
    // app was not the last one killed.
    assertEquals("com.example.user", am.backgroundPackage)
    assertEquals(Config.BOOST_STATUS_OFF, PreferenceWork.getBoostStatus())
  }

  @Test
  fun memoryFiguresRocketAndStoredStateOnTheNextVisit() {
    val main = AppRun.start() as MainActivity
    var view = boostView(main)
    // The GB total is matched instead of fixed, and the percentage is derived from it; e.g. "4.0"
    // gives 2560 / 4.0 * 100 / 1024 = 62.5, rounded to 63.
    val used = Regex("2560 MB/ ([0-9.]+) GB").matchEntire(view.findViewById<TextView>(R.id.tvMemoryUsed)!!.text)!!
    val percent = Math.round(2560f / used.groupValues[1].toFloat() * 100 / 1024)
    assertEquals("$percent%", view.findViewById<TextView>(R.id.tvCpuUsage)!!.text.toString())
    val rocket = view.findViewById<LottieAnimationView>(R.id.lavRocket)!!
    // Lottie loads its composition off the main thread, so this polls up to 250 times, 20 ms
    // apart, before advancing the clock to play frames.
    for (i in 1..250) { if (rocket.composition != null) break; Thread.sleep(20); AppRun.idle() }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertTrue(rocket.frame > 0)

    // Storing the boost-off state, then leaving and returning to the tab, shows the button label
    // comes from the stored preference.
    PreferenceWork.setBoostOff()
    val nav = main.findViewById<BottomNavigationView>(R.id.bnvMainScreen)!!
    nav.selectedItemId = R.id.nav_delete
    AppRun.idle()
    nav.selectedItemId = R.id.nav_boost
    AppRun.idle()
    view = boostView(main)
    assertEquals("Optimized", view.findViewById<Button>(R.id.btnOptimize)!!.text.toString())
  }
}
