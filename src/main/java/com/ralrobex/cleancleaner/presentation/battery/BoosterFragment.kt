/*
 * Runs a timed "boost" animation and applies optimizations at set percentages. A circular progress
 * bar animates to 100 over a random period, and its change listener drives everything else. The
 * `step` counter makes sure the checkmarks at 20, 40 and 60 appear once and in that order before
 * the 91 stage runs. At 91 the fragment asks for write-settings access, disables Bluetooth when
 * that permission is granted, and in extreme mode jumps to the launcher activity. Two flags make
 * sure the host is closed only after the write-settings answer has been handled.
 */
package com.ralrobex.cleancleaner.presentation.battery

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.Optimization
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import com.mikhaellopez.circularprogressbar.CircularProgressBar

import permissions.dispatcher.ktx.withPermissionsCheck
import permissions.dispatcher.ktx.withWriteSettingsPermissionCheck

class BoosterFragment : Fragment(R.layout.fragment_battery_booster) {

    /**
     * Counts completed stages (0 to 4). A stage runs only when `step` equals its index, so a
     * progress value reported twice cannot run the same stage twice.
     */
    private var step = 0
    /**
     * Animation length is picked once per instance, anywhere from 5000 to 8000 ms in whole
     * seconds.
     */
    private val period = 1000L * (5..8).random()
    /** Set while the write-settings answer is awaited, and when full progress came meanwhile. */
    private var awaitingAnswer = false
    private var finishOnAnswer = false

    // Kept in arguments, so a fragment restored by the system still has them.
    private val BOOSTED_TIME get() = arguments?.getString(ARG_TIME) ?: ""
    private val BOOSTER_MODE get() = arguments?.getString(ARG_MODE)

    companion object {
        private const val ARG_MODE = "ARG_MODE"
        private const val ARG_TIME = "ARG_TIME"
        // Puts the mode and the estimated time into arguments, which the getters above read back.
        fun newInstance(boosterMode: String, boostedTime: String): BoosterFragment {
            val bundle = Bundle()
            bundle.putString(ARG_MODE, boosterMode)
            bundle.putString(ARG_TIME, boostedTime)
            return BoosterFragment().apply { arguments = bundle }
        }
    }

    /**
     * Passed as both the granted and the denied callback, so it checks write access itself; also
     * run when the screen resumes from the write-settings screen. It dims the screen and stores
     * ultra mode only when settings can be written, then closes the host if the progress became
     * full while the answer was awaited.
     */
    fun optimization() {
        // Cleared first, so `onResume` does not run this again once the answer has been handled.
        awaitingAnswer = false
        if (checkSystemWritePermission()) {
            Optimization.setHalfScreenBrightness(context)
            requireView().findViewById<ImageView>(R.id.checkMark4)
                .setImageResource(R.drawable.ic_action_check_circle_24_px)
            requireView().findViewById<TextView>(R.id.text4)
                .setTextColor(Color.WHITE)
            PreferencesProvider.batteryMode = ModeFragment.MODE_ULTRA
        }
        // Only set when progress reached 100 while the answer was pending, so the host closes here
        // and not earlier.
        if (finishOnAnswer) activity?.finish()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the system write-settings screen resumes the fragment, so the grant is
        // re-checked here.
        if (awaitingAnswer) optimization()
    }

    /**
     * From API 23 the special `canWrite` check decides. Below that, the declared permission is
     * checked in the usual way.
     */
    private fun checkSystemWritePermission(): Boolean {
        var retVal = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) retVal =
            Settings.System.canWrite(context) else {
            retVal = ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.WRITE_SETTINGS
            ) == PackageManager.PERMISSION_GRANTED
        }
        return retVal
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.time_remaning).text =
            TextUtils.concat(
                getString(R.string.charging_time_remaning),
                " ",
                BOOSTED_TIME
            )

        // The bar animates linearly to 100 over `period`, and every frame calls the listener set
        // below.
        requireView().findViewById<CircularProgressBar>(R.id.circularProgressBar)
            .setProgressWithAnimation(100f, period, LinearInterpolator())
        // Progress is cut to an integer, so the same stage value can arrive on several frames. The
        // `step` guards keep each stage's work to a single run.
        requireView().findViewById<CircularProgressBar>(R.id.circularProgressBar)
            .onProgressChangeListener = { progress ->
            requireView().findViewById<TextView>(R.id.textViewProgress).text =
                TextUtils.concat(progress.toInt().toString(), " ", "%")
            Log.d("kkk", progress.toString())
            when (progress.toInt()) {

                20 -> if (step == 0) {
                    requireView().findViewById<ImageView>(R.id.checkMark1)
                        .setImageResource(R.drawable.ic_action_check_circle_24_px)
                    requireView().findViewById<TextView>(R.id.text1)
                        .setTextColor(Color.WHITE)
                    step++
                }
                40 -> if (step == 1) {
                    requireView().findViewById<ImageView>(R.id.checkMark2)
                        .setImageResource(R.drawable.ic_action_check_circle_24_px)
                    requireView().findViewById<TextView>(R.id.text2)
                        .setTextColor(Color.WHITE)
                    step++
                }
                60 -> if (step == 2) {
                    requireView().findViewById<ImageView>(R.id.checkMark3)
                        .setImageResource(R.drawable.ic_action_check_circle_24_px)
                    requireView().findViewById<TextView>(R.id.text3)
                        .setTextColor(Color.WHITE)
                    step++
                }
                91 -> { if (step == 3) {
                    // Set before the request, so an answer that arrives after full progress can
                    // still close the host.
                    awaitingAnswer = true
                    // The same callback handles both outcomes because `optimization` checks write
                    // access again itself.
                    withWriteSettingsPermissionCheck(onPermissionDenied = ::optimization, requiresPermission = ::optimization)
                    withPermissionsCheck(Manifest.permission.BLUETOOTH_ADMIN) {
                        Optimization.disableBluetooth()

                    }
                    // Extreme mode stores its mode here and leaves for the launcher activity right
                    // away, so the 100% branch never runs.
                    if (BOOSTER_MODE == ModeFragment.MODE_EXTRIME) {
                        PreferencesProvider.batteryMode = ModeFragment.MODE_EXTRIME
                        startActivity(Intent(context, SaveLauncherActivity::class.java))
                        activity?.finish()
                    }
                    // Moves `step` to 4, so this stage does not run again.
                    step++

                } }
                // Closes the hosting activity when the animation reaches full progress, or once
                // write-settings is answered if its screen is still open.
                100 -> {
                    if (awaitingAnswer) finishOnAnswer = true else activity?.finish()
                }
            }
        }
    }
}
