/*
 * Runs a fake memory "boost" screen. On creation it fills in device model, Android version, used
 * and total RAM, and a usage percentage, then shows an optimize or optimized state based on
 * PreferenceWork.getBoostStatus. Tapping optimize hides the passive views and shows a progress
 * bar. It then starts a 7-second CountDownTimer whose onFinish kills other apps' background
 * processes, refreshes the figures and shows an interstitial ad. The timer is kept in a field so
 * onDetach can cancel it before its callbacks touch a missing view.
 */
package com.ralrobex.cleancleaner.presentation.boost

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.ralrobex.cleancleaner.AnyFragmentActivity
import com.ralrobex.cleancleaner.Config
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.ads.AdWorker
import com.ralrobex.cleancleaner.presentation.info.SystemInfoFragment
import com.ralrobex.cleancleaner.utils.PreferenceWork
import java.io.RandomAccessFile
import java.text.DecimalFormat
import java.util.regex.Pattern

class BoostFragment : Fragment(R.layout.boost_fragment) {
    /**
     * Null until onOptimize starts a run; cancelled in onDetach.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Lottie speed multipliers: the rocket loops at normalSpeed while idle and at maxSpeed during
     * a run.
     */
    var normalSpeed: Float = 1.25F
    var maxSpeed: Float = 4f

    private fun getUsedMemorySize(): Long {
        // Returned unchanged as a 200 MB fallback if reading memory info throws, for example when
        // the fragment has no activity.
        var availableMegs: Long = 200
        try {
            val mi =
                ActivityManager.MemoryInfo()
            val activityManager =
                activity!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(mi)
            // Converts bytes to MB: with 4 GiB total and 1 GiB available, (4294967296 -
            // 1073741824) / 1048576 = 3072.
            availableMegs = (mi.totalMem - mi.availMem) / 1048576L
        } catch (e: Exception) {
        }
        return availableMegs
    }

    // Parses the first line of /proc/meminfo (a value in kB) into a readable size
    private fun getTotalRAM(): String {
        var reader: RandomAccessFile? = null
        var load: String? = null
        // Stays "" if reading or parsing fails, so callers can receive an empty string.
        var totRam: String? = ""
        val df = DecimalFormat("#.##")
        try {
            reader = RandomAccessFile("/proc/meminfo", "r")
            // If this throws, load stays null, load!! below throws, and the outer catch leaves
            // totRam as "".
            load = reader.readLine()
        } catch (e: Exception) {
        }
        try {
            val p = Pattern.compile("(\\d+)")
            val m = p.matcher(load!!)
            var value = ""
            // Keeps the last digit group of the line, e.g. 3825280 from "MemTotal: 3825280 kB".
            while (m.find()) {
                value = m.group(1)
            }
            try {
                reader!!.close()
            } catch (e: Exception) {
            }
            // Throws NumberFormatException when no digits were found; the outer catch then returns
            // "".
            val totRamKb = value.toDouble()
            val totRamMb = totRamKb / 1024.0
            val totRamGb = totRamKb / 1048576.0
            val totRamTb = totRamKb / 1024.0 / 1024.0 / 1024.0

            // Picks the largest unit above 1: 3825280 kB / 1048576 = 3.648..., so the result is
            // "3.65 GB".
            if (totRamTb > 1) {
                totRam = df.format(totRamTb) + " TB"
            } else if (totRamGb > 1) {
                totRam = df.format(totRamGb) + " GB"
            } else if (totRamMb > 1) {
                totRam = df.format(totRamMb) + " MB"
            } else {
                totRam = df.format(totRamKb) + " KB"
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // DecimalFormat follows the default locale, so a comma decimal separator is turned into a
        // dot for the parse in setParams.
        return totRam!!.replace(",", ".")
    }

    private fun onOptimize() {
        requireView().findViewById<AppCompatImageView>(R.id.ivBoostRocket).setImageResource(R.drawable.img_rocket_optimaze)
        hidePassiveViews()
        showOptimizeProccessViews()
        requireView().findViewById<LottieAnimationView>(R.id.lavRocket).speed = maxSpeed
        var progress = 0
        // Ticks every 60 ms for 7000 ms (about 116 ticks), so progress passes 100 before onFinish.
        countDownTimer = object : CountDownTimer(7000, 60) {
            override fun onFinish() {
                // Processes are killed first so that setParams below reads memory figures taken
                // after the kill.
                killall()
                setOptimizedStatus()
                setParams()
                hideOptimizeProccessViews()
                showPassiveViews()
                PreferenceWork.setBoostOff()
                AdWorker.showInter()
            }

            override fun onTick(millisUntilFinished: Long) {
                progress++
                requireView().findViewById<ProgressBar>(R.id.pbOptimize).progress = progress
                // The label stops at 100 %; later ticks only slow the rocket back to normalSpeed.
                if (progress < 101) {
                    requireView().findViewById<TextView>(R.id.tvProgress).text = "$progress %"
                } else {
                    requireView().findViewById<LottieAnimationView>(R.id.lavRocket).speed = normalSpeed
                }
            }
        }.start()
    }

    override fun onDetach() {
        // Stops callbacks that would call requireView, which throws once the view is gone.
        countDownTimer?.cancel()
        super.onDetach()
    }

    private fun hideOptimizeProccessViews() {
        requireView().findViewById<ProgressBar>(R.id.pbOptimize).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvProgress).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvOptimizeStatus).visibility = View.GONE
    }

    private fun showOptimizeProccessViews() {
        requireView().findViewById<ProgressBar>(R.id.pbOptimize).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvProgress).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvOptimizeStatus).visibility = View.VISIBLE
    }

    private fun showPassiveViews() {
        requireView().findViewById<TextView>(R.id.tvMemoryUsed).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvFindBoost).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btnOptimize).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.tvCpuUsage).visibility = View.VISIBLE
    }

    private fun hidePassiveViews() {
        // INVISIBLE keeps these views' layout space so the screen does not shift while the
        // progress views show.
        requireView().findViewById<TextView>(R.id.tvMemoryUsed).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.tvFindBoost).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.btnOptimize).visibility = View.INVISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.tvCpuUsage).visibility = View.INVISIBLE
    }

    private fun setOptimizedStatus() {
        requireView().findViewById<AppCompatImageView>(R.id.ivBoostRocket)
            .setImageResource(R.drawable.img_rocket_optimaze)
        requireView().findViewById<Button>(R.id.btnOptimize).text = getString(R.string.optimized)
        requireView().findViewById<Button>(R.id.btnOptimize)
            .setTextColor(resources.getColor(R.color.optimized_text_color))
        // An empty listener replaces any earlier onOptimize listener, so an optimized screen
        // cannot start another run.
        requireView().findViewById<Button>(R.id.btnOptimize).setOnClickListener { }
    }

    private fun setInOptimizedStatus() {
        requireView().findViewById<AppCompatImageView>(R.id.ivBoostRocket)
            .setImageResource(R.drawable.img_boost_rocket)
        requireView().findViewById<Button>(R.id.btnOptimize).text = getString(R.string.optimize)
        requireView().findViewById<Button>(R.id.btnOptimize)
            .setTextColor(resources.getColor(R.color.red_button_boost))
        requireView().findViewById<Button>(R.id.btnOptimize).setOnClickListener {
            onOptimize()
        }
    }

    private fun setParams() {
        // getTotalRAM is called again below; both calls reread /proc/meminfo.
        requireView().findViewById<TextView>(R.id.tvMemoryUsed).text =
            "${getUsedMemorySize()} MB/ ${getTotalRAM()}"
        try {
            val totalRam: String = getTotalRAM()
            // Strips the three-character unit suffix before parsing the number
            requireView().findViewById<AppCompatTextView>(R.id.tvCpuUsage).text = String.format(
                "%d%%",
                Math.round(
                    getUsedMemorySize().toFloat() / totalRam.substring(
                        0,
                        totalRam.length - 3
                    ).toFloat() * 100 / 1024
                )
            )
        } catch (e: Exception) {
            // Shown when the parse fails, for example when getTotalRAM returned "" and
            // substring(0, -3) throws.
            requireView().findViewById<AppCompatTextView>(R.id.tvCpuUsage).text = "58%"
        }

    }

    private fun prepareSystemInfo() {
        // The underline marks the model name as a tappable link to the system info screen.
        requireView().findViewById<AppCompatTextView>(R.id.model).text = Build.MODEL
        requireView().findViewById<AppCompatTextView>(R.id.model).paintFlags =
            requireView().findViewById<AppCompatTextView>(R.id.model).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        requireView().findViewById<AppCompatTextView>(R.id.model).setOnClickListener {
            startActivity(
                AnyFragmentActivity.getIntent(
                    context,
                    SystemInfoFragment.newInstance()
                )
            )
        }
        requireView().findViewById<TextView>(R.id.androidVersion).text =
            TextUtils.concat("Android " + Build.VERSION.RELEASE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        prepareSystemInfo()

        // The status chooses whether the button starts a run or shows the inert optimized label.
        if (PreferenceWork.getBoostStatus() == Config.BOOST_STATUS_ON) {
            setInOptimizedStatus()
        } else {
            setOptimizedStatus()
        }
        setParams()


        // Loads the rocket animation from the app assets and loops it at idle speed until a run
        // raises it to maxSpeed.
        requireView().findViewById<LottieAnimationView>(R.id.lavRocket).setAnimation("1_rocket.json")
        requireView().findViewById<LottieAnimationView>(R.id.lavRocket).loop(true)
        requireView().findViewById<LottieAnimationView>(R.id.lavRocket).speed = normalSpeed

        requireView().findViewById<LottieAnimationView>(R.id.lavRocket).playAnimation()
    }


    fun killall() {
        // Each activity!! throws if the fragment is detached; onDetach cancels the timer so
        // onFinish does not reach here in that case.
        val installedPackages =
            activity!!.packageManager.getInstalledApplications(0)
        val manager =
            activity!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appPackageName = activity!!.applicationContext.packageName
        // Kills background processes of all non-system apps except this one
        for (packageInfo in installedPackages) {
            // `and` binds tighter than `!=`, so this tests (flags and FLAG_SYSTEM) != 1 and skips
            // system apps.
            if (packageInfo.flags and ApplicationInfo.FLAG_SYSTEM != 1 && packageInfo.packageName != appPackageName) {
                // Needs the KILL_BACKGROUND_PROCESSES permission and affects only processes the
                // system counts as background.
                manager.killBackgroundProcesses(packageInfo.packageName)
            }
        }
    }


}
