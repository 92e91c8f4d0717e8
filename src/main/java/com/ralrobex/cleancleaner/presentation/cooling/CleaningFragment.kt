/*
 * Runs a timed cleaning screen. While resumed, it posts CleaningTask on its handler every two
 * seconds. The task decrements counter until it reaches zero, then kills background processes and
 * closes the activity. counter starts at the size of the shared listCleanApp, or 5 when that list
 * is null, so a four-app list finishes after four ticks, about eight seconds.
 */
package com.ralrobex.cleancleaner.presentation.cooling

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrobex.cleancleaner.R
import jp.wasabeef.recyclerview.animators.SlideInLeftAnimator
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator
import kotlinx.android.synthetic.main.fragment_cleaning.view.*

class CleaningFragment : Fragment(R.layout.fragment_cleaning) {
    companion object {
        fun newInstance(): CleaningFragment {
            return CleaningFragment()
        }

    }

    // Read and decremented by CleaningTask; an empty list gives 0, which still ends the countdown
    // on the first tick.
    internal var counter = CPUCoolerFragment.listCleanApp?.size ?: 5
    val handler: Handler = Handler()
    private val task = CleaningTask(this@CleaningFragment)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecycler()
    }

    override fun onResume() {
        super.onResume()
        // onPause removes the pending task, and resuming posts it again without resetting counter,
        // so the countdown continues where it stopped.
        handler.postDelayed(task, 2000)

    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(task)

    }

    private fun initRecycler() {
        requireView().cleaningRecycler.itemAnimator = SlideInLeftAnimator()
        requireView().cleaningRecycler.adapter = CleanAdapter(CPUCoolerFragment.listCleanApp)
        requireView().cleaningRecycler.layoutManager = LinearLayoutManager(
              activity?.applicationContext,
              RecyclerView.HORIZONTAL,
              false
        )
        requireView().cleaningRecycler.itemAnimator = SlideInUpAnimator(
              OvershootInterpolator(
                    1f
              )
        )
        requireView().cleaningRecycler.computeHorizontalScrollExtent()
    }

    // Removes the entry from the shared list first, so the adapter's count already matches when
    // notifyItemRemoved runs.
    fun remove(position: Int) {
        CPUCoolerFragment.listCleanApp?.removeAt(position)
        requireView().cleaningRecycler.adapter?.notifyItemRemoved(position)
    }

    // Needs an attached fragment, because a null activity makes the ActivityManager cast fail. It
    // ends the background processes of every installed package except system packages and this
    // app.
    internal fun killAllApp() {
        val pm: PackageManager? = activity?.applicationContext?.packageManager
        val packages: List<ApplicationInfo>? =
              pm?.getInstalledApplications(0)

        val mActivityManager =
              activity?.applicationContext?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        val myPackage = activity?.applicationContext?.packageName

        packages?.forEach { packageInfo ->
            if (packageInfo.flags and ApplicationInfo.FLAG_SYSTEM != 1) if (packageInfo.packageName != myPackage) mActivityManager.killBackgroundProcesses(
                  packageInfo.packageName
            )
        }
    }

}
