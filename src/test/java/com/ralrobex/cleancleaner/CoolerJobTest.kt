/*
 * Robolectric tests for the CPU cooler tab and the cleaning screen it opens. Battery temperature
 * comes from a sticky ACTION_BATTERY_CHANGED broadcast given in tenths of a degree, fake apps come
 * from the shadowed package manager, and tab switches go through the bottom navigation followed by
 * an idle. One test runs a cooling pass and checks the stored mode, the killed package and the
 * cooled state on return. The others check the 30-degree status threshold and the cap on listed
 * apps.
 */
package com.ralrobex.cleancleaner

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralrobex.cleancleaner.presentation.cooling.CPUCoolerFragment
import com.ralrobex.cleancleaner.presentation.cooling.CleaningFragment
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoolerJobTest {
  private fun install(pkg: String, flags: Int = 0) = shadowOf(AppRun.app.packageManager).run {
    installPackage(PackageInfo().apply {
      packageName = pkg
      // Each fake app gets a label equal to its package name, an APK path and an icon; flags mark
      // system apps.
      applicationInfo = ApplicationInfo().apply { packageName = pkg; name = pkg; nonLocalizedLabel = pkg; publicSourceDir = "/data/app/$pkg.apk"; this.flags = flags }
    })
    setApplicationIcon(pkg, ColorDrawable())
  }

  private fun battery(tenths: Int) {
    // Sticky, so a receiver registered later still gets the last temperature; 352 stands for 35.2
    // degrees.
    AppRun.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths))
    AppRun.idle()
  }

  private fun tab(main: MainActivity, id: Int) {
    main.findViewById<BottomNavigationView>(R.id.bnvMainScreen)!!.selectedItemId = id
    AppRun.idle()
  }

  private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id)!!.text.toString()

  @Test
  fun coolFromTheTabEndsCooled() {
    install("com.example.game")
    battery(352)
    val main = AppRun.start() as MainActivity
    tab(main, R.id.nav_fan)
    // The single installed user app is the only row.
    assertEquals(1, main.findViewById<RecyclerView>(R.id.coolingRecycler)!!.adapter!!.itemCount)
    val button = main.findViewById<Button>(R.id.btnBoost)!!
    button.performClick()
    val cleaning = AppRun.next() as AnyFragmentActivity
    assertTrue(cleaning.supportFragmentManager.findFragmentById(R.id.container) is CleaningFragment)
    assertEquals(1, cleaning.findViewById<RecyclerView>(R.id.cleaningRecycler)!!.childCount)
    // After two seconds the pass has stored cooling mode "1", shown the status and killed the
    // app's background processes, but the screen is still open.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals("1", PreferencesProvider.coolingMode)
    assertTrue(cleaning.findViewById<TextView>(R.id.status)!!.isShown)
    val am = AppRun.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    assertEquals("com.example.game", shadowOf(am).backgroundPackage)
    assertFalse(cleaning.isFinishing)
    // Five more seconds and the cleaning screen finishes itself.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertTrue(cleaning.isFinishing)

    // Leaving and returning rebuilds the tab, which reads the stored cooled state; tapping the
    // button then starts nothing.
    tab(main, R.id.nav_boost)
    tab(main, R.id.nav_fan)
    assertEquals(main.getString(R.string.cooled), text(main, R.id.btnBoost))
    assertEquals(main.getString(R.string.normal), text(main, R.id.status))
    main.findViewById<Button>(R.id.btnBoost)!!.performClick()
    assertEquals(null, shadowOf(AppRun.app).nextStartedActivity)
  }

  @Test
  fun temperatureIsNormalBelow30AndOverheatedFrom30() {
    // 299 tenths is 29.9 degrees, just under the threshold; the later 300 is exactly 30 and counts
    // as overheated, with red icon and accent colour.
    battery(299)
    val main = AppRun.start() as MainActivity
    tab(main, R.id.nav_fan)
    assertEquals("29.9  \u0421", text(main, R.id.temperature))
    assertEquals(main.getString(R.string.normal), text(main, R.id.status))
    assertEquals(ContextCompat.getColor(main, R.color.colorSuccess), main.findViewById<TextView>(R.id.status_2)!!.currentTextColor)
    val image = main.findViewById<ImageView>(R.id.imageCooler)!!
    assertEquals(R.drawable.ic_temper_blue, shadowOf(image.drawable).createdFromResId)

    battery(300)
    assertEquals(main.getString(R.string.overheated), text(main, R.id.status))
    assertEquals(main.getString(R.string.application_class_problem), text(main, R.id.status_2))
    assertEquals(ContextCompat.getColor(main, R.color.colorAccent), main.findViewById<TextView>(R.id.status)!!.currentTextColor)
    assertEquals(R.drawable.ic_temper_red, shadowOf(image.drawable).createdFromResId)
  }

  @Test
  fun iconRowHoldsAtMostSixNonSystemApps() {
    // The system app is left out, so two apps are listed; after five more installs, seven
    // candidates are capped at six.
    install("com.example.system", ApplicationInfo.FLAG_SYSTEM)
    install("com.example.a")
    install("com.example.b")
    AppRun.start()
    // listCleanApp is a static field on the fragment, filled again on each start.
    assertEquals(2, CPUCoolerFragment.listCleanApp!!.size)
    (1..5).forEach { install("com.example.more$it") }
    AppRun.start()
    assertEquals(6, CPUCoolerFragment.listCleanApp!!.size)
  }
}
