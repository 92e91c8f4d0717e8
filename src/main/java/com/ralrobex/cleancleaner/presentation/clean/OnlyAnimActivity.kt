/*
 * Runs the cleaning animation in two stages and then closes. When lavClear ends, it and the status
 * text are hidden and lavComplete plays. When that ends, the clean status is stored as off, an
 * interstitial is shown if ads are enabled, and the activity finishes. Back presses are ignored,
 * so finish() is the only exit from this screen.
 */
package com.ralrobex.cleancleaner.presentation.clean

import android.animation.Animator
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.ads.AdWorker
import com.ralrobex.cleancleaner.utils.PreferenceWork
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import com.google.android.gms.ads.AdRequest
import kotlinx.android.synthetic.main.only_anim_activity.*

class OnlyAnimActivity : AppCompatActivity(R.layout.only_anim_activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PreferencesProvider.isADEnabled) {
            adView.loadAd(AdRequest.Builder().build())
        }
        // A repeat count of 2 plays the clear animation three times before onAnimationEnd fires.
        lavClear.repeatCount = 2
        lavClear.addAnimatorListener(object: Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                tvStatus.visibility = View.INVISIBLE
                lavClear.visibility = View.INVISIBLE
                lavClear.cancelAnimation()
                // The listener removes itself so the completion stage is set up only once.
                lavClear.removeAnimatorListener(this)
                lavComplete.addAnimatorListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        // Stored before finish() so CleanFragment's onResume reads the cleared
                        // status.
                        PreferenceWork.setCleanOff()
                        if (PreferencesProvider.isADEnabled) {
                            AdWorker.showInter()
                        }
                        finish()
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }

                })
                lavComplete.visibility = View.VISIBLE
                lavComplete.playAnimation()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
    }

    override fun onBackPressed() {
    }
}
