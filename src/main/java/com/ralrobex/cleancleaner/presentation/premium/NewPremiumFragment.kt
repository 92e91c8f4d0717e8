/*
 * Shows a premium purchase screen built from one fixed layout. The layout is inflated in
 * onCreateView. On every onResume, the price label is filled from PreferencesProvider.getPrice,
 * that price is reported with YandexMetrica, and the pay button listener is attached again.
 * Tapping pay starts SubscriptionProvider.startChoiseSub with Config.SUB_ID. Its trialSucces
 * callback calls handlInApp, which sets the ad status to false, starts MainActivity and finishes
 * the host activity.
 */
package com.ralrobex.cleancleaner.presentation.premium

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralrobex.cleancleaner.Config
import com.ralrobex.cleancleaner.MainActivity
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.Analytics
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import com.ralrobex.cleancleaner.utils.sub.InAppCallback
import com.ralrobex.cleancleaner.utils.sub.SubscriptionProvider
import com.yandex.metrica.YandexMetrica

class NewPremiumFragment : Fragment() {

    companion object {
        private const val TAG_FROM = "TAG_FROM"
        /**
         * The caller's "from" value goes into the arguments bundle, so Android restores it if the
         * fragment is recreated.
         */
        fun newInstance(from: String): NewPremiumFragment {
            val frag = NewPremiumFragment()
            val bundle = Bundle()
            bundle.putString(TAG_FROM, from)
            frag.arguments = bundle
            return frag
        }
    }
    var version = 0
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        Analytics.showPremScreen()
        return inflater.inflate(
            R.layout.diamond_act_king, container, false)
    }

    override fun onResume() {
        super.onResume()
        setPrice()
        // setPrice and the listener both need the view, which exists once onCreateView has
        // returned. The listener is replaced on each resume.
        requireView().findViewById<Button>(R.id.btnPay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fa = activity
                // A tap that arrives while the fragment is detached from its activity is ignored.
                if (fa != null) {
                    Analytics.clickBuy()
                    SubscriptionProvider.startChoiseSub(fa, Config.SUB_ID, object : InAppCallback {
                        override fun trialSucces() {
                            handlInApp()
                            Analytics.makePurchase()
                        }
                    })

                }
            }

        })
    }

    private fun setPrice() {
        // The !! throws a NullPointerException if no price has been stored.
        val cost = PreferencesProvider.getPrice()!!
        // The label reads start_text_prem, a space, the price, another space, then end_text_prem.
        requireView().findViewById<TextView>(R.id.tvPrice).text = getString(R.string.start_text_prem) + " "+ cost +" " + getString(R.string.end_text_prem)
        YandexMetrica.reportEvent(cost)
    }

    private fun handlInApp() {
        PreferencesProvider.setADStatus(false)
        // The ad status is written before MainActivity starts, so the new screen sees the change.
        // Finishing afterwards drops this activity from the back stack.
        startActivity(Intent(context, MainActivity::class.java))
        activity?.finish()
    }
}
