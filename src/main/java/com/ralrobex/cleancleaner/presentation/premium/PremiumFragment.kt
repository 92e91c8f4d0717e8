/*
 * Shows one of five premium screen variants, chosen by the index that PreferencesProvider.getVer
 * returns. That index selects the layout, the price TextView id and the pay button id from three
 * parallel lists. The price comes from PriceLiveData.priceLD, which is observed only between
 * onStart and onStop. Each emitted value passes through setPrice, and an empty value falls back to
 * the stored price. Tapping pay starts the same subscription flow as NewPremiumFragment. On
 * trialSucces, handlInApp clears the ad flag, opens MainActivity and finishes the host activity.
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
import androidx.lifecycle.Observer
import com.ralrobex.cleancleaner.Config
import com.ralrobex.cleancleaner.MainActivity
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.utils.Analytics
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import com.ralrobex.cleancleaner.utils.sub.InAppCallback
import com.ralrobex.cleancleaner.utils.sub.PriceLiveData
import com.ralrobex.cleancleaner.utils.sub.SubscriptionProvider
import com.yandex.metrica.YandexMetrica

class PremiumFragment : Fragment() {

    companion object {
        private const val TAG_FROM = "TAG_FROM"
        fun newInstance(from: String): PremiumFragment {
            val frag = PremiumFragment()
            val bundle = Bundle()
            bundle.putString(TAG_FROM, from)
            frag.arguments = bundle
            return frag
        }
    }

    /**
     * The layouts, tvsPrices and buttons lists must stay aligned by index. For example, version 2
     * selects premium_fragment_c, tvPriceC and btnBuyC.
     */
    var layouts = listOf(
        R.layout.premium_fragment_a,
        R.layout.premium_fragment_b,
        R.layout.premium_fragment_c,
        R.layout.premium_fragment_d,
        R.layout.premium_fragment_e)
    var tvsPrices = listOf(R.id.tvPriceA, R.id.tvPriceB, R.id.tvPriceC, R.id.tvPriceD, R.id.tvPriceE)
    var buttons = listOf(R.id.btnPayA, R.id.btnBuyB, R.id.btnBuyC, R.id.btnBuyD, R.id.btnBuyE)

    var version = 0;
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        Analytics.showPremScreen()
        // version must be set before inflating, and onResume and setPrice rely on it later. A null
        // value throws at the !!, and any value outside 0..4 throws on the list lookup.
        version = PreferencesProvider.getVer()!!
        return inflater.inflate(
            layouts[version], container, false)
    }

    override fun onResume() {
        super.onResume()
        // The button is looked up by the id for the current version, so it must exist in that
        // variant's layout.
        requireView().findViewById<Button>(buttons[version]).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fa = activity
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

    /**
     * This only runs from priceObserver between onStart and onStop, when the view exists for
     * requireView.
     */
    private fun setPrice(value: String){
        var cost = value
        // an empty value falls back to the stored price
        if (cost == ""){
            // Only an exactly empty string triggers this fallback. A stored price of null throws
            // at the !!.
            cost = PreferencesProvider.getPrice()!!
        }

        // For example, an emitted "199" shows the prem5 text, a space, then 199.
        requireView().findViewById<TextView>(tvsPrices[version]).text = getString(R.string.prem5) +
            " "+ cost
        YandexMetrica.reportEvent(cost)
    }

    private fun handlInApp() {
        PreferencesProvider.setADStatus(false)
        startActivity(Intent(context, MainActivity::class.java))
        activity?.finish()
    }

    override fun onStart() {
        // observeForever is not tied to the lifecycle, so the matching removeObserver in onStop is
        // required. If the observer is already set, LiveData delivers its current value right
        // away.
        PriceLiveData.priceLD.observeForever(priceObserver)
        super.onStart()
    }

    override fun onStop() {
        PriceLiveData.priceLD.removeObserver(priceObserver)
        super.onStop()
    }

    /**
     * The observer is created once with the fragment, so the same instance is both added and
     * removed.
     */
    var priceObserver: Observer<String> = object : Observer<String>{
        override fun onChanged(t: String?) {
            // A null emission throws at the !!.
            setPrice(t!!)
        }

    }
}
