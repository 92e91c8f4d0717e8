/*
 * Performs one tick of the cleaning countdown on the fragment's handler. It decrements counter and
 * reposts itself every two seconds until counter is at most zero. The final tick plays the
 * finished animation once, swaps the visible views, kills background processes and sets
 * coolingMode to "1" so CPUCoolerFragment shows its cooled state.
 */
package com.ralrobex.cleancleaner.presentation.cooling

import android.view.View
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import kotlinx.android.synthetic.main.fragment_cleaning.view.*

class CleaningTask(private val fragment: CleaningFragment) : Runnable {
    override fun run() {
        fragment.counter--
        if (fragment.counter <= 0) {
            fragment.requireView().lottieAnimationView?.clearAnimation()
            fragment.requireView().lottieAnimationView?.setAnimation(R.raw.good)
            fragment.requireView().lottieAnimationView?.repeatCount = 0
            fragment.requireView().lottieAnimationView?.playAnimation()
            fragment.requireView().loadingText?.visibility=View.INVISIBLE
            fragment.requireView().status?.visibility=View.VISIBLE
            fragment.requireView().rvCard?.visibility = View.INVISIBLE
            fragment.killAllApp()
            PreferencesProvider.coolingMode = "1"
            // This anonymous runnable is not the one onPause removes, so the activity still
            // finishes five seconds later even if the fragment pauses.
            fragment.handler.postDelayed(object : Runnable {
                override fun run() {

                    fragment.activity?.finish()
                }
            }, 5000)
        } else {
            fragment.handler.postDelayed(this, 2000)
        }
    }
}
