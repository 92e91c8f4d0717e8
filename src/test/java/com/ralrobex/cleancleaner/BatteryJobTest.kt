package com.ralrobex.cleancleaner

import android.Manifest
import android.app.AppOpsManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.BatteryManager
import android.os.Looper
import android.provider.AlarmClock
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.ralrobex.cleancleaner.presentation.battery.BatteryUtils
import com.ralrobex.cleancleaner.presentation.battery.BoosterFragment
import com.ralrobex.cleancleaner.presentation.battery.ModeFragment
import com.ralrobex.cleancleaner.presentation.battery.NormalBoosterFragment
import com.ralrobex.cleancleaner.presentation.battery.PickApps
import com.ralrobex.cleancleaner.presentation.battery.SaveLauncherActivity
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BatteryJobTest {
  private val app get() = AppRun.app
  private val brightness get() = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS)

  /** The device state the booster works on: level 40 %, brightness 200, Bluetooth on and its permission granted. */
  @Before
  fun device() {
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40))
    Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 200)
    BluetoothAdapter.getDefaultAdapter().enable()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN)
  }

  private fun batteryTab(): MainActivity {
    val main = AppRun.start() as MainActivity
    main.findViewById<View>(R.id.nav_battery)!!.performClick()
    AppRun.idle()
    return main
  }

  private fun slotIcon(v: View) = shadowOf((v as ImageView).drawable).createdFromResId

  @Test
  fun ultraModeBoosterDimsTurnsBluetoothOffStoresModeAndCloses() {
    val main = batteryTab()
    assertTrue(AppRun.texts(main.window.decorView).containsAll(listOf("40 %", "5h 20m")))
    main.findViewById<View>(R.id.imageUltra)!!.performClick()
    val modeScreen = AppRun.next()!!
    assertTrue(AppRun.texts(modeScreen.window.decorView).contains("Battery remaining: 10h 40m"))
    modeScreen.findViewById<View>(R.id.btnBoost)!!.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    assertEquals("100 %", modeScreen.findViewById<TextView>(R.id.textViewProgress)!!.text.toString())
    assertEquals(Color.WHITE, modeScreen.findViewById<TextView>(R.id.text4)!!.currentTextColor)
    assertEquals(ModeFragment.MODE_ULTRA, PreferencesProvider.batteryMode)
    assertEquals(100, brightness)
    assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled)
    assertTrue(modeScreen.isFinishing)
    // The battery tab now times the stored mode.
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40))
    AppRun.idle()
    assertEquals("10h 40m", main.findViewById<TextView>(R.id.time)!!.text.toString())
    // Normal mode skips the mode screen.
    main.findViewById<View>(R.id.imageNormal)!!.performClick()
    assertTrue((AppRun.next() as AnyFragmentActivity).supportFragmentManager.findFragmentById(R.id.container) is BoosterFragment)
  }

  @Test
  fun extremeModeOpensSaveLauncherWhoseSlotGetsAnAppThroughPickApps() {
    batteryTab().findViewById<View>(R.id.imageExtreme)!!.performClick()
    val modeScreen = AppRun.next()!!
    modeScreen.findViewById<View>(R.id.btnBoost)!!.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    assertEquals(ModeFragment.MODE_EXTRIME, PreferencesProvider.batteryMode)
    assertTrue(modeScreen.isFinishing)
    val started = shadowOf(app).nextStartedActivity
    assertEquals(SaveLauncherActivity::class.java.name, started.component!!.className)
    val ctl = Robolectric.buildActivity(SaveLauncherActivity::class.java, started).setup()
    val launcher = ctl.get()
    assertTrue(AppRun.texts(launcher.window.decorView).containsAll(listOf("Battery remaining: 40%", "About 5 h 20 min remaining")))

    val slot = launcher.findViewById<View>(R.id.alaram)!!
    assertEquals(R.drawable.add, slotIcon(slot))
    slot.performClick()
    val pick = AppRun.next() as PickApps
    pick.findViewById<View>(R.id.addclock)!!.performClick()
    assertTrue(pick.isFinishing)
    ctl.pause().resume()
    assertEquals(R.drawable.clock, slotIcon(slot))
    slot.performClick()
    assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).nextStartedActivity.action)

    mapOf(R.id.phone to Intent.ACTION_DIAL, R.id.internet to Intent.ACTION_VIEW,
      R.id.settings to Settings.ACTION_SETTINGS, R.id.messages to Intent.ACTION_MAIN).forEach { (id, action) ->
      launcher.findViewById<View>(id)!!.performClick()
      assertEquals(action, shadowOf(app).nextStartedActivity.action)
    }
    launcher.onBackPressed()
    assertFalse(launcher.isFinishing)
    launcher.findViewById<View>(R.id.dots)!!.performClick()
    val disable = launcher.findViewById<View>(R.id.disable)!!
    assertEquals(View.VISIBLE, disable.visibility)
    disable.performClick()
    assertTrue(launcher.isFinishing)
  }

  @Test
  fun timeToDischargeAddsPerModeToTheLevelBand() {
    assertEquals("5h 20m", BatteryUtils.timeToDischarge(40, ModeFragment.NO_MODE))
    assertEquals("10h 0m", BatteryUtils.timeToDischarge(40, ModeFragment.MODE_NORMAL))
    assertEquals("10h 40m", BatteryUtils.timeToDischarge(40, ModeFragment.MODE_ULTRA))
    assertEquals("11h 20m", BatteryUtils.timeToDischarge(40, ModeFragment.MODE_EXTRIME))
    assertEquals("0h 20m", BatteryUtils.timeToDischarge(0, ModeFragment.NO_MODE))
    assertEquals("20h 45m", BatteryUtils.timeToDischarge(100, ModeFragment.NO_MODE))
    assertEquals("0h 0m", BatteryUtils.timeToDischarge(101, ModeFragment.NO_MODE))
    assertEquals("2h 56m", BatteryUtils.timeToDischarge(40, null))
  }

  @Test
  fun pickAppsRefusesAnAppAlreadyInASlot() {
    PreferencesProvider.getInstance().edit().putString("button1", "3").putString("button", "2").commit()
    val pick = Robolectric.buildActivity(PickApps::class.java).setup().get()
    pick.findViewById<View>(R.id.addclock)!!.performClick()
    assertFalse(pick.isFinishing)
    assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.this_app_is_already_added), R.id.textView1))
    assertEquals("0", PreferencesProvider.getInstance().getString("button2", "0"))
  }

  private fun booster(): ActivityController<AnyFragmentActivity> {
    val intent = AnyFragmentActivity.getIntent(app, BoosterFragment.newInstance(ModeFragment.MODE_ULTRA, "1h 0m"))
    return Robolectric.buildActivity(AnyFragmentActivity::class.java, intent).setup()
  }

  @Test
  fun milestonesFireOnlyInOrderAndWriteSettingsIsAskedFor() {
    ShadowChoreographer.setPaused(true) // no frames unless time is advanced: the progress is set by hand
    val act = booster().get()
    val bar = act.findViewById<CircularProgressBar>(R.id.circularProgressBar)!!
    fun white(id: Int) = act.findViewById<TextView>(id)!!.currentTextColor == Color.WHITE
    bar.progress = 40f
    bar.progress = 91f
    assertFalse(white(R.id.text2) || white(R.id.text4))
    assertEquals(ModeFragment.NO_MODE, PreferencesProvider.batteryMode)
    listOf(20f, 40f, 60f).forEach { bar.progress = it }
    assertTrue(white(R.id.text1) && white(R.id.text2) && white(R.id.text3))
    bar.progress = 91f
    assertEquals(ModeFragment.MODE_ULTRA, PreferencesProvider.batteryMode)

    // Without write access nothing is dimmed or stored: the settings screen is asked for, Bluetooth still goes off.
    PreferencesProvider.batteryMode = ModeFragment.NO_MODE
    shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
      .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
    BluetoothAdapter.getDefaultAdapter().enable()
    val ctl = booster()
    val denied = ctl.get()
    val bar2 = denied.findViewById<CircularProgressBar>(R.id.circularProgressBar)!!
    listOf(20f, 40f, 60f, 91f).forEach { bar2.progress = it }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertEquals(ModeFragment.NO_MODE, PreferencesProvider.batteryMode)
    assertEquals(100, brightness)
    assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled)
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(denied).nextStartedActivityForResult.intent.action)
    // Full progress while the settings screen is open waits for the user; a grant then dims and closes.
    ctl.pause()
    bar2.progress = 100f
    assertFalse(denied.isFinishing)
    shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
      .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
    ctl.resume()
    assertEquals(ModeFragment.MODE_ULTRA, PreferencesProvider.batteryMode)
    assertEquals(50, brightness)
    assertTrue(denied.isFinishing)
  }

  @Test
  fun normalBoosterLeftDuringItsDelayDoesNotCrash() {
    val intent = AnyFragmentActivity.getIntent(app, NormalBoosterFragment())
    Robolectric.buildActivity(AnyFragmentActivity::class.java, intent).setup().pause().stop().destroy()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
    assertEquals(ModeFragment.NO_MODE, PreferencesProvider.batteryMode)
  }
}
