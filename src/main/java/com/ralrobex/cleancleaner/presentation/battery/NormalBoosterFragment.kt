/*
 * Runs the normal battery mode screen. After a random wait, it reveals the remaining-time labels.
 * Three seconds later, if the fragment is still resumed, it asks for permissions to halve screen
 * brightness and turn off Bluetooth, records normal mode and closes its activity. Meanwhile, a
 * battery broadcast receiver registered in onResume and removed in onStop keeps the time label
 * filled with an estimate.
 */
package com.ralrobex.cleancleaner.presentation.battery

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.Optimization
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import permissions.dispatcher.ktx.withPermissionsCheck
import permissions.dispatcher.ktx.withWriteSettingsPermissionCheck

class NormalBoosterFragment : Fragment(R.layout.fragment_normal_booster) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // First delay is drawn from 3000..7000 ms, both ends included. The labels are looked up in
        // the view passed in, so leaving the screen meanwhile does not throw.
        Handler().postDelayed({
            view.findViewById<TextView>(R.id.remaining)?.let { it.visibility = View.VISIBLE }
            view.findViewById<TextView>(R.id.time)?.let { it.visibility = View.VISIBLE }
            Handler().postDelayed({
                // The second step acts only if the fragment is still resumed when it fires. If the
                // user has left, no setting changes, no mode is saved and the activity stays open.
                if (isResumed) {
                    try {
                        withWriteSettingsPermissionCheck {
                            Optimization.setHalfScreenBrightness(context)
                        }

                        withPermissionsCheck(Manifest.permission.BLUETOOTH_ADMIN) {
                            Optimization.disableBluetooth()
                        }
                        PreferencesProvider.batteryMode = ModeFragment.MODE_NORMAL
                        activity?.finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }, 3000)
        }, (3000..7000).random().toLong())
    }

    override fun onResume() {
        super.onResume()
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // at once and the time label fills without waiting for a change.
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        activity?.registerReceiver(mBatInfoReceiver, filter)
    }

    override fun onStop() {
        super.onStop()
        try {
            activity?.unregisterReceiver(mBatInfoReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val mBatInfoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val time = requireView().findViewById<TextView>(R.id.time)
            // A missing level extra falls back to 1. requireView on the line above throws if the
            // view is already destroyed.
            time.text = BatteryUtils.timeToDischarge(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 1), ModeFragment.MODE_NORMAL)
        }
    }
}
