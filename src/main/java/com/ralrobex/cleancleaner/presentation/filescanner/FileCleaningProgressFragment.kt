/*
 * Shows progress while selected files are deleted, then the space freed and the exit actions. It
 * picks a view model by the type argument and observes three LiveData streams. Progress animates
 * the bar, cleared space updates the label, and status either starts the finish animation or
 * leaves the screen. Creating the fragment through newInstance is what supplies the type argument.
 */
package com.ralrobex.cleancleaner.presentation.filescanner

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.airbnb.lottie.LottieAnimationView
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.ads.AdWorker
import com.ralrobex.cleancleaner.presentation.filescanner.screenshot.ImgViewModel
import com.ralrobex.cleancleaner.presentation.filescanner.util.Status
import com.ralrobex.cleancleaner.utils.byteFormatter

class FileCleaningProgressFragment :
    Fragment(R.layout.fragment_file_cleaning_progress) {

    companion object {
        private const val ARG_TYPE = "ARG_TYPE"
        /**
         * Stores the scanner type in the arguments so onViewCreated can choose the matching view
         * model, even after the fragment is recreated.
         */
        fun newInstance(type: String): FileCleaningProgressFragment {
            val args = Bundle()
            args.putString(ARG_TYPE, type)
            val fragment = FileCleaningProgressFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bar starts at 0 and visible each time the view is created, before any progress value
        // arrives.
        requireView().findViewById<ProgressBar>(R.id.deleteFilesProgress).progress = 0
        requireView().findViewById<ProgressBar>(R.id.deleteFilesProgress).visibility = View.VISIBLE
        // Only TYPE_IMAGE selects ImgViewModel; a missing argument or any other value uses
        // FileScannerViewModel.
        val model: InterfaceViewModel = if (arguments?.getString(ARG_TYPE) == FileScannerFragment.TYPE_IMAGE)
            // The provider is scoped to this fragment, so the model lives as long as this fragment
            // does.
            ViewModelProviders.of(this).get(ImgViewModel::class.java)
        else
            ViewModelProviders.of(this).get(FileScannerViewModel::class.java)

        model.getProgress().observe(this, {
            // Animates from the bar's current value to the new one over 300 ms instead of jumping.
            ObjectAnimator.ofInt(requireView().findViewById<ProgressBar>(R.id.deleteFilesProgress), "progress", it)
                .setDuration(300)
                .start()
            Log.d("kkk", "progress = $it")
        })
        model.getClearedSpace().observe(this, {
            requireView().findViewById<TextView>(R.id.clearedSize).text =
                TextUtils.concat(getString(R.string.cleared), " ", byteFormatter(it))
        })
        model.getStatus().observe(this, {
            when (it) {
                Status.CLEARED -> {
                    // Waits the same 300 ms as the progress animation, so the last progress step
                    // can finish before the bar is hidden.
                    Handler().postDelayed({
                        requireView().findViewById<ProgressBar>(R.id.deleteFilesProgress).visibility =
                            View.INVISIBLE
                    }, 300)
                    requireView().findViewById<LottieAnimationView>(R.id.lottieAnimationView)
                        .playAnimation()
                    // The result views and the interstitial appear only after the animation ends,
                    // not when CLEARED arrives.
                    requireView().findViewById<LottieAnimationView>(R.id.lottieAnimationView)
                        .addAnimatorListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {}
                            override fun onAnimationEnd(animation: Animator?) {
                                requireView().findViewById<TextView>(R.id.clearedSize).visibility =
                                    View.VISIBLE
                                requireView().findViewById<Button>(R.id.cleanMore).visibility =
                                    View.VISIBLE
                                requireView().findViewById<ImageView>(R.id.back).visibility =
                                    View.VISIBLE
                                // The interstitial is shown after the result views have been made
                                // visible.
                                AdWorker.showInter()
                            }

                            override fun onAnimationCancel(animation: Animator?) {}
                            override fun onAnimationStart(animation: Animator?) {}

                        })
                }
                // Deletion stopped: leave the screen.
                Status.STOP_DELETE -> {
                    // Pops this fragment off the activity's back stack; nothing happens if the
                    // fragment is no longer attached to an activity.
                    activity?.supportFragmentManager?.popBackStack()
                }
            }
        })
        requireView().findViewById<Button>(R.id.cleanMore).setOnClickListener {
            // Leaves the screen by popping the back stack only, with no change to the model.
            activity?.supportFragmentManager?.popBackStack()
        }
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            // HIDE_FILE_LIST is set only when leaving through the back button; cleanMore leaves
            // without changing the status.
            model.setStatus(Status.HIDE_FILE_LIST)
            activity?.supportFragmentManager?.popBackStack()
        }
    }
}
