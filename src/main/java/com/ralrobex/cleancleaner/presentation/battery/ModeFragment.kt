/*
 * Shows the estimated time and the added-time label for one boost mode, and opens the booster from
 * its button. The mode and battery level come from arguments. The mode-code constants here are the
 * same strings `BatteryUtils.timeToDischarge` checks, and they are also stored as the battery mode
 * in preferences.
 */
package com.ralrobex.cleancleaner.presentation.battery

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ralrobex.cleancleaner.AnyFragmentActivity
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.PreferencesProvider

class ModeFragment : Fragment(R.layout.fragment_battery_mode) {

    companion object {

        /**
         * Passing "0" to `timeToDischarge` gives the base time only, with no mode bonus.
         */
        const val NO_MODE = "0"
        const val MODE_NORMAL = "1"
        const val MODE_ULTRA = "2"
        const val MODE_EXTRIME = "3"
        private const val ARG_MODE = "ARG_MODE"
        private const val ARG_BATTERY = "ARG_BATTERY"

        fun newInstance(mode: String, batteryLvl: Int): ModeFragment {
            val bundle = Bundle()
            bundle.putString(ARG_MODE, mode)
            bundle.putInt(ARG_BATTERY, batteryLvl)
            val modeFragment = ModeFragment()
            modeFragment.arguments = bundle
            return modeFragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var addedTime = ""
        var time = ""
        var image = R.drawable.ic_battery_big_blue
        val mode = arguments?.getString(ARG_MODE) ?: MODE_NORMAL
        // The default of 5 applies only when the arguments are null. If the arguments exist but
        // lack this key, `getInt` gives 0.
        val batteryLevel = arguments?.getInt(ARG_BATTERY) ?: 5
        // Any other mode value leaves the time and label empty and the button with no click
        // action.
        when (mode) {
            MODE_NORMAL -> {
                time = BatteryUtils.timeToDischarge(batteryLevel, mode)
                requireView().findViewById<Button>(R.id.btnBoost).setOnClickListener {
                    openBooster(MODE_NORMAL, time)
                }
            }
            MODE_ULTRA -> {
                time = BatteryUtils.timeToDischarge(batteryLevel, mode)
                requireView().findViewById<Button>(R.id.btnBoost).setOnClickListener {
                    openBooster(MODE_ULTRA, time)
                }
                addedTime = "Add\n(+4 h 30 m)"
            }
            MODE_EXTRIME -> {
                image = R.drawable.ic_battery_big_red
                time = BatteryUtils.timeToDischarge(batteryLevel, mode)
                requireView().findViewById<Button>(R.id.btnBoost).setOnClickListener {
                    openBooster(MODE_EXTRIME, time)
                }
                addedTime = "Add\n(+10 h 30 m)"
            }
        }
        requireView().findViewById<TextView>(R.id.textViewTime).text = addedTime
        requireView().findViewById<ImageView>(R.id.imageBattery).setImageResource(image)
        requireView().findViewById<TextView>(R.id.time_remaning).text =
            TextUtils.concat(
                getString(R.string.battery_remaining),
                " ",
                time
            )
        // When normal mode is the stored mode, this replaces the image chosen above with the
        // standard blue one.
        if (PreferencesProvider.batteryMode == MODE_NORMAL)
            requireView().findViewById<ImageView>(R.id.imageBattery)?.setImageResource(R.drawable.ic_battery_blue)
    }

    /**
     * Adds the booster into the same host activity. If the host is not an `AnyFragmentActivity`,
     * nothing happens.
     */
    private fun openBooster(boosterMode: String, boostedTime: String) {
        (activity as? AnyFragmentActivity)?.addFragment(fragment = BoosterFragment.newInstance(boosterMode, boostedTime))
}

}
