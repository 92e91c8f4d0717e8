/*
 * Shows the scanned apps' cache list passed in by intent and lets the user open each app's system
 * settings page. onCreate reads the Cache extra, sorts it by size unless the review flag is set,
 * and turns each entry into a DrawableCacheItem with its icon while totalling the sizes into the
 * title. The resulting list feeds CacheAdapter; when ads are enabled it is wrapped in
 * AdWrapperAdapter with native ads inserted, otherwise the plain adapter is attached. Opening an
 * app's settings sets isOpenApp, which onResume later uses to play the rescan animation.
 */
package com.ralrobex.cleancleaner.presentation.clean

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.ralrobex.cleancleaner.Config
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.ads.AdCallbacks
import com.ralrobex.cleancleaner.ads.AdWorker
import com.ralrobex.cleancleaner.ads.AdWrapperAdapter
import com.ralrobex.cleancleaner.presentation.clean.work.CleanerActivity
import com.ralrobex.cleancleaner.presentation.clean.work.controller.AdConfig
import com.ralrobex.cleancleaner.presentation.clean.work.controller.CacheAdapter
import com.ralrobex.cleancleaner.presentation.clean.work.controller.OpenSettings
import com.ralrobex.cleancleaner.presentation.clean.work.model.Cache
import com.ralrobex.cleancleaner.presentation.clean.work.model.CacheItem
import com.ralrobex.cleancleaner.presentation.clean.work.model.DrawableCacheItem
import com.ralrobex.cleancleaner.utils.PreferencesProvider
import com.ralrobex.cleancleaner.utils.byteFormatter
import com.google.android.gms.ads.AdRequest
import kotlinx.android.synthetic.main.cache_list_activity.*

class CacheListActivity : AppCompatActivity(R.layout.cache_list_activity) {
    // Set once any app's settings have been opened; onResume checks it to start the rescan
    // animation after the user returns.
    var isOpenApp: Boolean = false
    private lateinit var adapter: CacheAdapter
    private var readyCacheList: List<DrawableCacheItem>? = null
    var wrapperAdapter: AdWrapperAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvTitle.isSelected = true
        AdWorker.checkLoad()
        rvCacheList.layoutManager = LinearLayoutManager(this)
        // The launching intent must carry a Cache under Config.CACHE_LIST, or this cast fails.
        val rawCacheObject = intent.getSerializableExtra(Config.CACHE_LIST) as Cache
        val inReview = intent.getBooleanExtra(Config.ALTERNATIVE_CACHE_LIST, false)

        // In review mode the list keeps the order it arrived in.
        if (!inReview) rawCacheObject.cacheList = sort(rawCacheObject)
        readyCacheList = loadDrawables(rawCacheObject)

        // Runs after loadDrawables has written the size total into the title, so in review mode
        // this text replaces it.
        if (inReview) tvTitle.text = getString(R.string.junk_cleaner)

        adapter = CacheAdapter(readyCacheList!!, object : OpenSettings {
            override fun openAppSettings(packageName: String) {
                isOpenApp = true
                if (PreferencesProvider.isADEnabled) {
                    // Settings open only from onAdClosed, so the user sees them after the
                    // interstitial is dismissed; the callback then unsubscribes.
                    AdWorker.showInterWithCallbacks(object : AdCallbacks {
                        override fun onAdClosed() {
                            openSettings(packageName)
                            AdWorker.unSubscribe()
                        }
                    })
                } else {
                    openSettings(packageName)
                }
            }
        }, inReview)
        // Built in both cases but attached to the list only when ads are enabled.
        wrapperAdapter = AdWrapperAdapter(adapter, AdConfig.WHICH_ELEMENT)
        wrapperAdapter?.insertAds(AdWorker.getNativeAds())

        // Rescan starts a new CleanerActivity and finishes this screen so it does not stay on the
        // back stack.
        lavReScan.setOnClickListener { startActivity(Intent(this@CacheListActivity, CleanerActivity::class.java));finish()}
        ivBack.setOnClickListener { onBackPressed() }

        if (PreferencesProvider.isADEnabled) {
            AdWorker.showInter()
            adView.loadAd(AdRequest.Builder().build())
            AdWorker.loadNative(this)
            rvCacheList.adapter = wrapperAdapter
        } else {
            rvCacheList.adapter = adapter
        }

    }

    fun openSettings(packageName: String) {
        val intent = Intent()
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The package: URI selects which app's system details screen opens, e.g.
        // package:com.example.app.
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        if (isOpenApp) {
            lavReScan.setAnimation("anim_notif.json")
            lavReScan.playAnimation()
        }
    }


    private fun sort(rawCacheObject: Cache): List<CacheItem> {
        // Arguments are swapped in compareValues, giving descending size order: sizes 10, 30, 20
        // come out as 30, 20, 10.
        return rawCacheObject.cacheList.sortedWith(object : Comparator<CacheItem> {
            override fun compare(o: CacheItem?, o1: CacheItem?): Int {
                return compareValues(o1?.cacheSize, o?.cacheSize)
            }
        })
    }

    private fun loadDrawables(rawCacheObject: Cache): List<DrawableCacheItem> {
        val drawableList = mutableListOf<DrawableCacheItem>()

        // Running sum of every entry's cacheSize, e.g. 1024 and 2048 give 3072 for the title.
        var totalSize = 0L

        rawCacheObject.cacheList.indices.forEach {
            totalSize += rawCacheObject.cacheList[it].cacheSize
            drawableList.add(
                DrawableCacheItem(
                    packageName = rawCacheObject.cacheList[it].packageName,
                    applicationName = rawCacheObject.cacheList[it].applicationName,
                    cacheSize = rawCacheObject.cacheList[it].cacheSize,
                    icon = packageManager.getApplicationIcon(rawCacheObject.cacheList[it].iconStats)
                )
            )
        }
        setAllCacheSize(totalSize)
        return drawableList
    }

    private fun setAllCacheSize(allCacheSize: Long) {
        tvTitle.text = TextUtils.concat(getString(R.string.found), " ", allCacheSize.byteFormatter())
    }

}
