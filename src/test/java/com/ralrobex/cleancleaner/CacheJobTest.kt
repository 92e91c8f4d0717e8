/*
 * Robolectric tests for the app-cache flow: CleanerActivity scans per-package cache sizes and
 * hands over to CacheListActivity, and AdWrapperAdapter interleaves native ad rows with content
 * rows. install registers a package with a label ending in "!", an icon and a StorageStats entry
 * whose cacheBytes feed the scan. Because the scan finishes on its own thread, awaitStarted
 * alternates idling the main looper with short sleeps until an activity start is recorded. The
 * tests then read list rows straight from the RecyclerView's laid-out children and compare names,
 * sizes and icons.
 */
package com.ralrobex.cleancleaner

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.MuteThisAdListener
import com.google.android.gms.ads.MuteThisAdReason
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.ralrobex.cleancleaner.ads.AdWorker
import com.ralrobex.cleancleaner.ads.AdWrapperAdapter
import com.ralrobex.cleancleaner.presentation.clean.CacheListActivity
import com.ralrobex.cleancleaner.presentation.clean.work.CleanerActivity
import com.ralrobex.cleancleaner.presentation.clean.work.controller.CacheAdapter
import com.ralrobex.cleancleaner.presentation.clean.work.controller.OpenSettings
import com.ralrobex.cleancleaner.presentation.clean.work.model.Cache
import com.ralrobex.cleancleaner.presentation.clean.work.model.DrawableCacheItem
import com.ralrobex.cleancleaner.utils.byteFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowStorageStatsManager

@RunWith(RobolectricTestRunner::class)
class CacheJobTest {
  /**
   * One mebibyte; sizes below are built from it and passed through byteFormatter, so expected
   * strings match the app's own formatting.
   */
  private val mb = 1024L * 1024

  private fun install(pkg: String, cache: Long) {
    shadowOf(AppRun.app.packageManager).installPackage(PackageInfo().apply {
      packageName = pkg
      // nonLocalizedLabel differs from the package name by the "!", so the expected names prove
      // the list shows labels rather than package names.
      applicationInfo = ApplicationInfo().apply { packageName = pkg; name = pkg; nonLocalizedLabel = "$pkg!" }
    })
    shadowOf(AppRun.app.packageManager).setApplicationIcon(pkg, ColorDrawable())
    // Cache sizes are registered under the default volume and the current user handle, the key the
    // scan must query to see them.
    Shadow.extract<ShadowStorageStatsManager>(AppRun.app.getSystemService(StorageStatsManager::class.java))
      .addStorageStats(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle(), StorageStats().apply { cacheBytes = cache })
  }

  /** Runs the main looper until the app starts the next activity (the scan hands over from its own thread). */
  private fun awaitStarted(): Intent {
    // Up to 500 rounds of about 10 ms, so a scan that never starts anything fails after roughly
    // five seconds instead of hanging.
    repeat(500) {
      AppRun.idle()
      // peekNextStartedActivity leaves the intent queued, so AppRun.next can still consume the
      // started activity afterwards.
      shadowOf(AppRun.app).peekNextStartedActivity()?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("nothing started")
  }

  /**
   * Only children the RecyclerView has laid out are returned; with two or three items all of them
   * fit.
   */
  private fun rows(list: Activity) = list.findViewById<RecyclerView>(R.id.rvCacheList)!!.let { rv ->
    (0 until rv.childCount).map { rv.getChildAt(it) }
  }

  private fun text(row: View, id: Int) = row.findViewById<TextView>(id)!!.text.toString()

  @Test
  fun cacheButtonScansToTheListLargestFirst() {
    install("com.example.small", 2 * mb)
    install("com.example.big", 80 * mb)
    // Launching with the day reminder extra opens the cleaning screen first, with MainActivity
    // started right after it.
    val cleaning = AppRun.start(AppRun.launcherIntent().putExtra(Config.OPEN_FROM_NOTIFY, Config.OPEN_FROM_NOTIFY_DAY))
    assertTrue(AppRun.next() is MainActivity)
    cleaning.findViewById<View>(R.id.openCacheOptimization)!!.performClick()
    val scan = AppRun.next() as CleanerActivity
    awaitStarted()
    assertTrue(scan.isFinishing)
    val list = AppRun.next() as CacheListActivity
    // 80 MB plus 2 MB: the title sums the cache of every scanned package.
    assertEquals("Found " + (82 * mb).byteFormatter(), list.findViewById<TextView>(R.id.tvTitle)!!.text.toString())
    val rows = rows(list)
    assertEquals(listOf("com.example.big!", "com.example.small!"), rows.map { text(it, R.id.tvName) })
    assertEquals((80 * mb).byteFormatter(), text(rows[0], R.id.tvCacheSize))

    // Tapping a row starts nothing by itself; the settings screen opens only once the ad close
    // callback runs.
    rows[0].performClick()
    assertEquals(null, shadowOf(AppRun.app).peekNextStartedActivity())
    AdWorker.adCallbacks!!.onAdClosed() // what the interstitial's AdListener.onAdClosed hands on
    val settings = shadowOf(AppRun.app).peekNextStartedActivity()
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
    assertEquals("package:com.example.big", settings.dataString)
    // Consumes the settings intent so the next check sees only the re-scan start.
    shadowOf(AppRun.app).nextStartedActivity

    // Re-scan starts CleanerActivity again and finishes the list screen.
    list.findViewById<View>(R.id.lavReScan)!!.performClick()
    assertEquals(CleanerActivity::class.java.name, shadowOf(AppRun.app).nextStartedActivity.component!!.className)
    assertTrue(list.isFinishing)
  }

  @Test
  fun listIsSortedAndFlagsOver50MbButTheReviewListKeepsArrivalOrderWithoutSizes() {
    install("com.example.a", 50 * mb)
    install("com.example.b", 10 * mb)
    // One byte over 50 MB: only c, strictly above 50 MB, shows the alarm icon, while a at exactly
    // 50 MB does not; rows run largest first.
    install("com.example.c", 50 * mb + 1)
    Robolectric.buildActivity(CleanerActivity::class.java).setup()
    awaitStarted()
    val sorted = AppRun.next() as CacheListActivity
    assertEquals(listOf("com.example.c!", "com.example.a!", "com.example.b!"), rows(sorted).map { text(it, R.id.tvName) })
    assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), rows(sorted).map { it.findViewById<View>(R.id.ivAlarm)!!.visibility })

    // Setting the usage-stats app op to ignored makes the scan take the other path, flagged by
    // ALTERNATIVE_CACHE_LIST in the started intent.
    shadowOf(AppRun.app.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), AppRun.app.packageName, AppOpsManager.MODE_IGNORED)
    Robolectric.buildActivity(CleanerActivity::class.java).setup()
    val intent = awaitStarted()
    assertTrue(intent.getBooleanExtra(Config.ALTERNATIVE_CACHE_LIST, false))
    val review = AppRun.next() as CacheListActivity
    // The expected order is whatever order the intent carried, since this path keeps arrival order
    // and leaves size cells empty.
    val arrived = (intent.getSerializableExtra(Config.CACHE_LIST) as Cache).cacheList.map { it.applicationName }
    assertEquals(arrived, rows(review).map { text(it, R.id.tvName) })
    assertEquals(listOf("", "", ""), rows(review).map { text(it, R.id.tvCacheSize) })
    assertEquals(review.getString(R.string.junk_cleaner), review.findViewById<TextView>(R.id.tvTitle)!!.text.toString())
  }

  @Test
  fun nativeAdRowFollowsEveryFourRowsOnlyWhileAdsAreLoaded() {
    val items = List(9) { DrawableCacheItem("p$it", "n$it", 0, ColorDrawable()) }
    val wrapper = AdWrapperAdapter(CacheAdapter(items, object : OpenSettings {
      override fun openAppSettings(packageName: String) {}
    }, false), 4)
    // null means no ads are loaded, so the count stays at the nine content rows and no position is
    // an ad.
    wrapper.insertAds(null)
    assertEquals(9, wrapper.itemCount)
    assertEquals(listOf(false), (0 until 9).map { wrapper.isAd(it) }.distinct())
    wrapper.insertAds(listOf(FakeAd()))
    assertEquals(11, wrapper.itemCount)
    // With one loaded ad, positions 4 and 9 are ad slots: rows 0-3, ad, rows 4-7, ad, row 8,
    // eleven items. contentIndex maps the other positions back to 0..8 in order.
    assertEquals(listOf(4, 9), (0 until 11).filter { wrapper.isAd(it) })
    assertEquals((0 until 9).toList(), (0 until 11).filterNot { wrapper.isAd(it) }.map { wrapper.contentIndex(it) })
  }

  /** Only for the position rule: a loaded ad cannot come from the network here. */
  private class FakeAd : UnifiedNativeAd() {
    /**
     * Every override returns an empty string, null or false, or does nothing; the test reads only
     * counts and positions from the wrapper.
     */
    override fun getHeadline() = ""; override fun getImages() = null; override fun getBody() = ""; override fun getIcon() = null
    override fun getCallToAction() = ""; override fun getAdvertiser() = ""; override fun getStarRating() = null
    override fun getStore() = ""; override fun getPrice() = ""; override fun getVideoController() = null
    override fun getAdChoicesInfo() = null; override fun getMediationAdapterClassName() = ""
    override fun isCustomMuteThisAdEnabled() = false; override fun getMuteThisAdReasons() = null
    override fun muteThisAd(p: MuteThisAdReason?) {}; override fun setMuteThisAdListener(p: MuteThisAdListener?) {}
    override fun getExtras() = null; override fun destroy() {}; override fun setUnconfirmedClickListener(p: UnconfirmedClickListener?) {}
    override fun cancelUnconfirmedClick() {}; override fun enableCustomClickGesture() {}; override fun isCustomClickGestureEnabled() = false
    override fun recordCustomClickGesture() {}; override fun performClick(p: Bundle?) {}; override fun recordImpression(p: Bundle?) = false
    override fun reportTouchEvent(p: Bundle?) {}; override fun getMediaContent() = null; override fun zzjo() = null; override fun zzjt() = null
    override fun getResponseInfo() = null; override fun setOnPaidEventListener(p: OnPaidEventListener?) {}
  }
}
