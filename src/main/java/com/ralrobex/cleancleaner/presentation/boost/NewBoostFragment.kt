/*
 * Shows a RAM boost screen: on creation it fills text fields and a circular progress bar from the
 * device's used and total memory, and picks one of two button states from a stored boost status.
 * When the status is on, tapping the button hides the passive views, shows the progress views and
 * spins a dots image during a 10-second countdown. When the countdown ends, background processes
 * of installed non-system apps other than this one are killed. The screen then switches to the
 * optimized state and refreshes its numbers, the stored status is turned off and an interstitial
 * is shown. The view lists must be filled in onViewCreated before any show or hide call runs.
 */
package com.ralrobex.cleancleaner.presentation.boost

import android.app.ActivityManager
import android.content.Context.ACTIVITY_SERVICE
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.ralrobex.cleancleaner.Config
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.ads.AdWorker
import com.ralrobex.cleancleaner.utils.PreferenceWork
import com.ralrobex.cleancleaner.view.LoadingText

import java.io.RandomAccessFile
import java.text.DecimalFormat
import java.util.regex.Pattern

class NewBoostFragment: Fragment(R.layout.new_boost_fragment) {
    lateinit var rotate: Animation
    /**
     * Views hidden while optimization runs and shown again when it ends.
     */
    lateinit var inOptimizeViews: List<View>
    /**
     * Views forced visible whenever the optimized state is applied.
     */
    lateinit var optimizedViews: List<View>
    /**
     * Scan and progress views, visible only during the countdown.
     */
    lateinit var progressViews: List<View>
    /**
     * Kept so onDetach can cancel a running countdown; stays null until the first optimize tap.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Returns total RAM as a number with up to two decimals plus a unit, or an empty string if
     * reading or parsing fails.
     */
    private fun getTotalRAM(): String {
        var lastValue: String = ""
        var reader: RandomAccessFile? = null
        var load: String? = null
        val twoDecimalForm = DecimalFormat("#.##")
        // /proc/meminfo reports sizes in kB
        val DIV_TB = (1024 * 1024 * 1024).toDouble()
        val DIV_GB = (1024 * 1024).toDouble()
        val DIV_MB = (1024).toDouble()
        val DIV_KB = (1).toDouble()
        try {
            reader = RandomAccessFile("/proc/meminfo", "r")
            // Only the first line is read, which holds the total; if this fails load stays null,
            // the matcher call below throws, and the outer catch leaves lastValue empty.
            load = reader.readLine()
        } catch (ignored: Exception) {
        }
        try {
            val pattern = Pattern.compile("(\\d+)")
            val matcher = pattern.matcher(load)
            // Keeps the last run of digits on the line, so "MemTotal: 3847000 kB" yields 3847000.
            while (matcher.find()) {
                lastValue = matcher.group(1)
            }
            try {
                reader!!.close()
            } catch (ignored: Exception) {
            }
            val totalMemory = lastValue.toDouble()
            val mb = totalMemory / DIV_MB
            val kb = totalMemory / DIV_KB
            val tb = totalMemory / DIV_TB
            val gb = totalMemory / DIV_GB
            // The largest unit whose quotient exceeds 1 wins: 3847000 / 1048576 ≈ 3.67, giving
            // "3.67 GB".
            if (tb > 1) {
                lastValue = twoDecimalForm.format(tb) + " TB"
            } else if (gb > 1) {
                lastValue = twoDecimalForm.format(gb) + " GB"
            } else if (mb > 1) {
                lastValue = twoDecimalForm.format(mb) + " MB"
            } else {
                lastValue = twoDecimalForm.format(kb) + " KB"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // DecimalFormat uses a comma separator in some locales; a dot lets getPercent parse the
        // number.
        return lastValue.replace(",", ".")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rotate =
            AnimationUtils.loadAnimation(activity, R.anim.dots_rotate)
        inOptimizeViews = listOf(
            requireView().findViewById<TextView>(R.id.tvTitleMemory),
            requireView().findViewById<TextView>(R.id.tvMainMemoryUsed),
            requireView().findViewById<TextView>(R.id.tvFindText),
            requireView().findViewById<Button>(R.id.btnOptimize),
        )

        optimizedViews = listOf(
            requireView().findViewById<TextView>(R.id.tvMainMemoryUsed),
            requireView().findViewById<Button>(R.id.btnOptimize),
        )
        progressViews = listOf(
            requireView().findViewById<LoadingText>(R.id.tvScan),
            requireView().findViewById<TextView>(R.id.tvProgressMemory),
        )

        // ON means an optimization is still available, so the button gets wired to onOptimize.
        if (PreferenceWork.getBoostStatus() == Config.BOOST_STATUS_ON){
            setInOptimizedStatus()
        } else {
            setOptimizedStatus()
        }
        setParams()
    }

    /**
     * Used RAM in MiB is total minus available bytes divided by 1048576; if the lookup throws, for
     * example when no activity is attached, 200 is returned.
     */
    private fun getUsedMemorySize(): Long {
        var availableMegs: Long = 200
        try {
            val mi = ActivityManager.MemoryInfo()
            val activityManager = activity!!.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(mi)

            availableMegs = (mi.totalMem - mi.availMem) / 1048576L
        } catch(_: Exception) {
        }
        return availableMegs
    }
    /**
     * Each getUsedMemorySize and getTotalRAM call reads memory again, so the displayed values are
     * separate snapshots.
     */
    private fun setParams() {
        requireView().findViewById<TextView>(R.id.tvMainMemoryUsed).text = "${getUsedMemorySize()} MB"
        requireView().findViewById<TextView>(R.id.tvUsedMemory).text = "${getUsedMemorySize()} MB"
        requireView().findViewById<TextView>(R.id.tvUnusedMemory).text = "/${getTotalRAM()}"
        try {
            val totalRam: String = getTotalRAM()
            requireView().findViewById<AppCompatTextView>(R.id.tvCpuUsage).text = String.format("%d%%", getPercent(totalRam))
            requireView().findViewById<ProgressBar>(R.id.cpbDay).progress = getPercent(totalRam)
        } catch (e: Exception){
            requireView().findViewById<AppCompatTextView>(R.id.tvCpuUsage).text = "58%"
            requireView().findViewById<ProgressBar>(R.id.cpbDay).progress = 58

        }
        // A 0% result gets the same fixed 58 as the exception path above.
        if (requireView().findViewById<AppCompatTextView>(R.id.tvCpuUsage).text == "0%"){
            requireView().findViewById<AppCompatTextView>(R.id.tvCpuUsage).text = "58%"
            requireView().findViewById<ProgressBar>(R.id.cpbDay).progress = 58
        }
    }

    // Strips the three-character unit suffix of the total RAM string before dividing
    private fun getPercent(totalRam: String): Int {
        // Example: 2048 MB used and "4 GB" total gives 2048 / 4 * 100 = 51200, then 51200 / 1024 =
        // 50.
        var percent = getUsedMemorySize().toFloat()/(totalRam.substring(0, totalRam.length-3)).toFloat() * 100
        percent /= 1024
        return Math.round(percent)

    }

    private fun onOptimize() {
        hidePassiveViews()
        showOptimizeProccessViews()
        val dots = requireView().findViewById<ImageView>(R.id.ivDotsCircle)
        dots.startAnimation(rotate)
        // Runs 10 s with 500 ms ticks; ticks do nothing, so only onFinish has an effect.
        countDownTimer = object : CountDownTimer(10000, 500) {
            override fun onTick(millisUntilFinished: Long) {

            }

            // Processes are killed before setParams, so the refreshed numbers reflect memory after
            // the kill.
            override fun onFinish() {
                killall()
                setOptimizedStatus()
                setParams()
                hideOptimizeProccessViews()
                showPassiveViews()
                PreferenceWork.setBoostOff()
                AdWorker.showInter()
            }
        }
        countDownTimer!!.start()
    }

    /**
     * Cancelling stops onFinish from calling requireView after the fragment has left its activity,
     * where it would throw.
     */
    override fun onDetach() {
        if (countDownTimer != null){
            countDownTimer!!.cancel()
        }
        super.onDetach()
    }

    private fun hideOptimizeProccessViews() {
        progressViews.forEach {
            it.visibility = View.INVISIBLE
        }
    }

    private fun showOptimizeProccessViews() {
        progressViews.forEach {
            it.visibility = View.VISIBLE
        }
    }

    private fun showPassiveViews() {
        inOptimizeViews.forEach{
            it.visibility = View.VISIBLE
        }
    }

    private fun hidePassiveViews() {
        inOptimizeViews.forEach{
            it.visibility = View.INVISIBLE
        }
    }

    private fun setOptimizedStatus() {
        requireView().findViewById<Button>(R.id.btnOptimize).text = getString(R.string.optimized)
        // With the listener removed, the button stays inert until the fragment is recreated with
        // the boost status on.
        requireView().findViewById<Button>(R.id.btnOptimize).setOnClickListener(null)
        optimizedViews.forEach{ it.visibility = View.VISIBLE }
    }

    private fun setInOptimizedStatus() {
        requireView().findViewById<Button>(R.id.btnOptimize).text = getString(R.string.optimize)
        requireView().findViewById<Button>(R.id.btnOptimize).setOnClickListener{
            onOptimize()
        }

    }

    /**
     * Asks the system to kill background processes of every installed app that passes the filters
     * below; foreground apps are not affected by this call.
     */
    fun killall() {
        val pm = activity!!.packageManager
        val packages = pm.getInstalledApplications(0)
        var am = activity!!.getSystemService(ACTIVITY_SERVICE) as ActivityManager

        val mypackage = activity!!.applicationContext.packageName
        for (packageInfo in packages) {
            // Skips apps with the system flag bit set, and this app's own package.
            if ((packageInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 1) continue
            if (packageInfo.packageName == mypackage) continue
            am.killBackgroundProcesses(packageInfo.packageName) // Requires the KILL_BACKGROUND_PROCESSES permission
        }
    }
}
