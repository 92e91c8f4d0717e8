/*
 * Shows the live battery level and an estimated discharge time, and offers three boost modes. A
 * battery-changed receiver, registered while the fragment is visible, updates the level text, the
 * fill loader and the time for the stored mode. It also caches the level in `batteryLvl`, and the
 * click handlers pass that cached value on.
 */
package com.ralrobex.cleancleaner.presentation.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ralrobex.cleancleaner.AnyFragmentActivity
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import com.mikhaellopez.circularfillableloaders.CircularFillableLoaders

class FirstFragment : Fragment(R.layout.fragment_battery_first) {


    companion object {
        fun newInstance() = FirstFragment()
    }

    /**
     * Each broadcast also reads the stored mode, so the shown time follows the last mode that was
     * applied.
     */
    private val mBatInfoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val mode = PreferencesProvider.batteryMode
            batteryLvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            val lvl = "$batteryLvl %"
            requireView().findViewById<TextView>(R.id.batteryLvlView).text = lvl
            // The fill value is inverted: level 80 gives 25, and level 0 gives 105.
            requireView().findViewById<CircularFillableLoaders>(R.id.circularFillableLoaders)
                .setProgress(105 - batteryLvl)
            Log.d("kkk", "mode - $mode")
            requireView().findViewById<TextView>(R.id.time).text = BatteryUtils.timeToDischarge(batteryLvl, mode)
        }
    }

    /**
     * Stays 0 until the first broadcast arrives. A click before that passes level 0 on.
     */
    private var batteryLvl = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
            requireView().findViewById<ImageView>(R.id.imageNormal).setOnClickListener {
                // Normal mode skips the mode screen and opens the booster directly with its
                // estimate.
                startActivity(AnyFragmentActivity.getIntent(context, BoosterFragment.newInstance(ModeFragment.MODE_NORMAL, BatteryUtils.timeToDischarge(batteryLvl, ModeFragment.MODE_NORMAL)), true))
            }
            requireView().findViewById<ImageView>(R.id.imageUltra).setOnClickListener {
                openModeFragment(ModeFragment.MODE_ULTRA, batteryLvl)
            }
            requireView().findViewById<ImageView>(R.id.imageExtreme).setOnClickListener {
                openModeFragment(ModeFragment.MODE_EXTRIME, batteryLvl)
            }
            requireView().findViewById<CircularFillableLoaders>(R.id.circularFillableLoaders)
                .setImageResource(R.drawable.ic_battery_blue)
    }

    override fun onResume() {
        super.onResume()
        // Battery-changed is a sticky broadcast, so registering here delivers the current state at
        // once.
        activity?.registerReceiver(
            mBatInfoReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
    }

    override fun onStop() {
        super.onStop()
        // Unregistering a receiver that is not registered throws, and this catch stops that from
        // crashing the fragment.
        try {
            activity?.unregisterReceiver(mBatInfoReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun openModeFragment(mode: String, batteryLvl: Int) {
        startActivity(AnyFragmentActivity.getIntent(context, ModeFragment.newInstance(mode, batteryLvl), true))

    }

}
