/*
 * Shows a cooling screen driven by battery broadcasts. Between onResume and onStop the receiver
 * reads the battery temperature and marks the status as normal or heated against a 30-degree
 * threshold. Once the cooling mode preference is no longer "0", it instead shows a fixed cooled
 * state and stops listening. The boost button opens CleaningFragment, and both screens share the
 * companion's listCleanApp, which prepareListApp fills with up to six non-system apps.
 */
package com.ralrobex.cleancleaner.presentation.cooling

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.BatteryManager
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrobex.cleancleaner.AnyFragmentActivity
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import java.io.File
import jp.wasabeef.recyclerview.animators.SlideInLeftAnimator
import jp.wasabeef.recyclerview.animators.SlideInUpAnimator
import kotlinx.android.synthetic.main.fragment_cpucooler.view.*

class CPUCoolerFragment : Fragment(R.layout.fragment_cpucooler) {

  private val coolingReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2; a missing extra
      // gives 0.
      val temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
      val temp = temperature.toFloat() / 10
      // CleaningTask sets the mode to "1", and any value other than "0" takes the else branch.
      if (PreferencesProvider.coolingMode == "0") setTemperatureStatus(
            temp,
            30f
      )
      else {
        // Unregistering here means only one broadcast is handled after cooling; the later call
        // from onStop then throws, and unregReciver catches that.
        unregReciver()
        requireView().btnBoost.setOnClickListener(null)
        statusNormal()
        val cooled = SpannableString(getString(R.string.cooled))
        cooled.setSpan(
              ForegroundColorSpan(Color.parseColor("#0182f9")),
              0,
              cooled.length,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        requireView().btnBoost.text = cooled
        requireView().temperature.text = "25.3°C"
      }
    }
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    requireView().btnBoost.setOnClickListener {
      startActivity(
            AnyFragmentActivity.getIntent(
                  context,
                  CleaningFragment.newInstance()
            )
      )
    }
    // listCleanApp may still be null here, which logs null and leaves the adapter with zero items.
    Log.d("kkk", "on view created cooling size = ${listCleanApp?.size}")
    initRecycler()
  }

  override fun onResume() {
    super.onResume()
    // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at once
    // and the status fills in without waiting for a change.
    activity?.registerReceiver(
          coolingReceiver,
          IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    )
    // Rebinds the shared list, which CleaningFragment.remove can shrink while this screen is in
    // the background.
    requireView().coolingRecycler?.apply { adapter?.notifyDataSetChanged() }
  }

  override fun onStop() {
    super.onStop()
    unregReciver()
  }

  private fun unregReciver() {
    try {
      activity?.unregisterReceiver(coolingReceiver)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  // Only values strictly below the threshold count as normal: 29.9 is normal, while exactly 30.0
  // is heated.
  private fun setTemperatureStatus(degrees: Float, threshold: Float) {
    when {
      degrees < threshold -> statusNormal()
      else -> statusHeat()
    }
    requireView().temperature.text = "$degrees  \u0421"
  }

  private fun statusNormal() {
    requireView().imageCooler.setImageResource(R.drawable.ic_temper_blue)
    requireView().status_2.setTextColor(
          ContextCompat.getColor(
                requireContext(),
                R.color.colorSuccess
          )
    )
    requireView().status.setTextColor(
          ContextCompat.getColor(
                requireContext(),
                R.color.colorSuccess
          )
    )
    requireView().status_2.text = getString(R.string.cpu_temperature_is_good)
    requireView().status.text = getString(R.string.normal)
  }

  private fun statusHeat() {
    requireView().imageCooler.setImageResource(R.drawable.ic_temper_red)

    requireView().status_2.setTextColor(
          ContextCompat.getColor(
                requireContext(),
                R.color.colorAccent
          )
    )
    requireView().status.setTextColor(
          ContextCompat.getColor(
                requireContext(),
                R.color.colorAccent
          )
    )
    requireView().status_2.text = getString(R.string.application_class_problem)
    requireView().status.text = getString(R.string.overheated)
  }

  private fun initRecycler() {
    requireView().coolingRecycler.itemAnimator = SlideInLeftAnimator()
    requireView().coolingRecycler.itemAnimator?.addDuration = 10000
    // The adapter holds the shared list object itself, so removals made elsewhere appear here
    // after a notify.
    requireView().coolingRecycler.adapter = CleanAdapter(listCleanApp)
    requireView().coolingRecycler.layoutManager = LinearLayoutManager(
          activity?.applicationContext,
          RecyclerView.HORIZONTAL,
          false
    )
    requireView().coolingRecycler.itemAnimator = SlideInUpAnimator(
          OvershootInterpolator(
                1f
          )
    )
    requireView().coolingRecycler.computeHorizontalScrollExtent()
    (requireView().coolingRecycler?.adapter as CleanAdapter).notifyDataSetChanged()
  }

  companion object {
    fun newInstance(): CPUCoolerFragment {
      return CPUCoolerFragment()
    }

    /**
     * Shared by both fragments; it stays null until a caller assigns the result of prepareListApp.
     */
    var listCleanApp: MutableList<CleanApp>? = null
    /**
     * Walks installed apps in random order, skipping system apps and this app. An app whose lookup
     * throws is skipped, and the walk returns as soon as six entries exist. Each label is 20 plus
     * the APK size in whole megabytes, so a 45,300,000-byte APK gives "65 MB". A null activity
     * yields an empty list.
     */
    fun prepareListApp(activity: Activity?): MutableList<CleanApp> {
      val pm = activity?.packageManager
      val list = mutableListOf<CleanApp>()
      pm?.getInstalledApplications(PackageManager.GET_META_DATA)?.shuffled()
            ?.forEach { packageInfo ->
              try {
                if (packageInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                  if (packageInfo.packageName != activity?.packageName) {
                    val fileInfo =
                          pm.getApplicationInfo(
                                packageInfo.packageName,
                                PackageManager.GET_META_DATA
                          )
                    val size = File(fileInfo.publicSourceDir).length()
                    val app = CleanApp(
                          "${20 + (size / 1000000)} MB",
                          pm.getApplicationIcon(packageInfo.packageName)
                    )
                    list.add(app)
                    if (list.size >= 6) return list
                  }
                }
              } catch (e: Exception) {
                e.printStackTrace()
              }

            }
      return list
    }
  }

}
