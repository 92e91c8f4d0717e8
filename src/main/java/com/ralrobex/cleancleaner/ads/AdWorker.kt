/*
 * Holds app-wide ad state for one interstitial and a batch of native ads. init() must run first:
 * it starts the ad SDK, loads the interstitial, attaches a listener that reloads after each close
 * and retries failed loads, then loads the native batch. The show methods display the interstitial
 * only once it has loaded; after retries run out, they start a fresh load cycle instead. Native
 * ads are collected into a list and published through LiveData once the loader finishes. Callers
 * get close events through adCallbacks, which unSubscribe clears.
 */
package com.ralrobex.cleancleaner.ads

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.presentation.clean.work.controller.AdConfig
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd

object AdWorker {

    /**
     * With 3, failures one to three each trigger a reload, and the fourth consecutive failure sets
     * isFailedLoad and stops retrying.
     */
    private const val MAX_QUERY = 3

    var isFailedLoad = false
    private var counterFailed = 0
    private var isInit = false
    var isNeedShowInter = false
    private var mInterstitialAd: InterstitialAd? = null
    var adCallbacks: AdCallbacks? = null
    private val nativeAds: MutableLiveData<List<UnifiedNativeAd>> =
        MutableLiveData()

    fun getNativeAdsLiveData(): LiveData<List<UnifiedNativeAd>> = nativeAds

    /**
     * Returns null when ads are disabled in preferences; otherwise returns the published list,
     * which is null until the first native batch completes.
     */
    fun getNativeAds(): List<UnifiedNativeAd>? =
        if (PreferencesProvider.isADEnabled)
            nativeAds.value
        else null

    fun init(context: Context?) {
        if (context == null) return
        MobileAds.initialize(context)
        isInit = true
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd?.adUnitId = context.getString(R.string.interstitial_id)
        mInterstitialAd?.loadAd(AdRequest.Builder().build())
        mInterstitialAd?.adListener = object : AdListener() {
            override fun onAdClosed() {
                adCallbacks?.onAdClosed()
                isNeedShowInter = false
                mInterstitialAd?.loadAd(AdRequest.Builder().build())
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                // A show requested before the ad was ready happens here, as soon as the load
                // completes.
                if (isNeedShowInter) {
                    showInter()
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // A failed load also sends onAdClosed, so subscribers get the same event whether
                // or not an ad appears.
                adCallbacks?.onAdClosed()
                counterFailed++
                // Retry a limited number of times, then wait for checkLoad()
                if (counterFailed <= MAX_QUERY) {
                    reload()
                } else {
                    isFailedLoad = true
                }
            }
        }
        loadNative(context)
    }

    private fun reload() {
        mInterstitialAd?.loadAd(AdRequest.Builder().build())
    }

    /**
     * Resets the failure count, so the next failure again gets MAX_QUERY retries.
     */
    fun checkLoad() {
        if (isFailedLoad) {
            counterFailed = 0
            isFailedLoad = false
            reload()
        }
    }

    fun isAdInit(): Boolean {
        return isInit
    }

    /**
     * Returns true only when ads are enabled, init ran and the interstitial is loaded. Otherwise
     * it returns false and, if retries were exhausted, restarts loading.
     */
    fun showInter(): Boolean {
        if (PreferencesProvider.isADEnabled && isInit) {
            if (mInterstitialAd?.isLoaded == true) {
                mInterstitialAd?.show()
                return true
            }
        }
        if (isFailedLoad) {
            counterFailed = 0
            isFailedLoad = false
            reload()
        }
        return false
    }

    /**
     * Stores the callbacks before trying to show, so they receive onAdClosed from this show or
     * from a later load failure. It checks isInit but not the ads-enabled preference.
     */
    fun showInterWithCallbacks(adCallbacks: AdCallbacks) {
        this.adCallbacks = adCallbacks
        if (isInit) {
            if (mInterstitialAd?.isLoaded == true) {
                mInterstitialAd?.show()
                return
            }
        }
        if (isFailedLoad) {
            counterFailed = 0
            isFailedLoad = false
            reload()
        }
    }

    fun unSubscribe() {
        this.adCallbacks = null
    }

    fun showInterIsNeed() {
        if (isNeedShowInter) {
            showInter()
        }
    }


    fun loadNative(context: Context, callback: (isSuccess: Boolean) -> Unit = {}) {
        // When a non-empty list is already published, nothing is requested and the callback gets
        // true.
        if (nativeAds.value.isNullOrEmpty()) {
            val list = ArrayList<UnifiedNativeAd>()
            var adLoader: AdLoader? = null
            adLoader = AdLoader.Builder(context, context.getString(R.string.native_ad))
                .forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                    // Each ad from the batch goes into the shared list. The list is published and
                    // the callback invoked only once the loader has stopped loading.
                    override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
                        list.add(unifiedNativeAd)
                        if (!adLoader!!.isLoading) {
                            Log.d("kkk", "!adLoader!!.isLoading1")
                            nativeAds.value = list
                            callback(true)
                        }
                    }
                })
                .withAdListener(object : AdListener() {
                    // On failure, any ads that did arrive are still published, possibly as an
                    // empty list, and the callback gets false.
                    override fun onAdFailedToLoad(errorCode: Int) {
                        if (!adLoader!!.isLoading) {
                            Log.d("kkk", "!adLoader!!.isLoading2")
                            nativeAds.value = list
                            callback(false)
                        }
                    }
                })
                .build()
            // Asks for up to NUMBER_ADS native ads in one batch.
            adLoader?.loadAds(AdRequest.Builder().build(), AdConfig.NUMBER_ADS)
        } else {
            Log.d("kkk", "adLoader isNullOrEmpty")
            callback(true)
        }
    }
}
