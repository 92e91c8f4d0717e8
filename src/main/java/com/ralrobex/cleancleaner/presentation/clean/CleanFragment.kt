/*
 * Shows either a junk state or a cleared state, chosen from PreferenceWork's stored clean status.
 * The choice is made again on every onResume, so coming back from OnlyAnimActivity, which sets the
 * status off, switches the screen to the cleared state. The junk state colours the texts red-toned
 * and makes the clean button launch OnlyAnimActivity; the cleared state uses the off colours and
 * labels.
 */
package com.ralrobex.cleancleaner.presentation.clean

import android.content.Intent

import androidx.fragment.app.Fragment

import com.ralrobex.cleancleaner.Config
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.PreferenceWork
import kotlinx.android.synthetic.main.clean_fragment.view.*

class CleanFragment : Fragment(R.layout.clean_fragment) {

    override fun onResume() {
        super.onResume()
        // Any stored status other than Config.CLEAN_STATUS_ON shows the cleared state.
        if (PreferenceWork.getCleanStatus() == Config.CLEAN_STATUS_ON) {
            setCleanStatusOn()
        } else {
            setCleanStatusOff()
        }
    }

    private fun setCleanStatusOn() {
        requireView().ivTrashCan.setImageResource(R.drawable.ic_clean_red)
        requireView().tvStatusClean.text = getString(R.string.system_junked_hard)
        requireView().tvStatusClean.setTextColor(resources.getColor(R.color.clean_status_on))
        requireView().btnClean.text = getString(R.string.clean)
        requireView().btnClean.setOnClickListener { startActivity(Intent(activity, OnlyAnimActivity::class.java)) }
        requireView().tvFirstStatus.setTextColor(resources.getColor(R.color.mini_clean_status_on))
        requireView().tvSecondStatus.setTextColor(resources.getColor(R.color.mini_clean_status_on))
        requireView().tvThirdStatus.setTextColor(resources.getColor(R.color.mini_clean_status_on))
        requireView().tvFirstStatus.text = getString(R.string.system_junked_hard)
        requireView().tvSecondStatus.text = getString(R.string.system_junked_hard)
        requireView().tvThirdStatus.text = getString(R.string.system_junked_hard)
    }

    private fun setCleanStatusOff() {
        requireView().ivTrashCan.setImageResource(R.drawable.ic_clean_blue)
        requireView().tvStatusClean.text = getString(R.string.crystal_clear)
        requireView().tvStatusClean.setTextColor(resources.getColor(R.color.clean_status_off))
        requireView().btnClean.text = getString(R.string.cleared)
        // An empty listener replaces the one set in the junk state; the view outlives resumes, so
        // the old listener would otherwise keep launching the animation.
        requireView().btnClean.setOnClickListener {}
        requireView().tvFirstStatus.setTextColor(resources.getColor(R.color.mini_clean_status_off))
        requireView().tvSecondStatus.setTextColor(resources.getColor(R.color.mini_clean_status_off))
        requireView().tvThirdStatus.setTextColor(resources.getColor(R.color.mini_clean_status_off))
        requireView().tvFirthStatus.setTextColor(resources.getColor(R.color.mini_clean_status_off))
        requireView().tvFirstStatus.text = getString(R.string.cleared)
        requireView().tvSecondStatus.text = getString(R.string.cleared)
        requireView().tvThirdStatus.text = getString(R.string.cleared)
        requireView().tvFirthStatus.text = getString(R.string.cleared)
    }

}
