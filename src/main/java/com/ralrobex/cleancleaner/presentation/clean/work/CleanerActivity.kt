package com.ralrobex.cleancleaner.presentation.clean.work

import android.app.AppOpsManager
import android.app.usage.StorageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.IPackageStatsObserver
import android.content.pm.PackageManager
import android.content.pm.PackageStats
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.storage.StorageManager
import androidx.appcompat.app.AppCompatActivity
import com.ralrobex.cleancleaner.Config
import com.ralrobex.cleancleaner.R
import com.ralrobex.cleancleaner.presentation.clean.CacheListActivity
import com.ralrobex.cleancleaner.presentation.clean.work.model.Cache
import com.ralrobex.cleancleaner.presentation.clean.work.model.CacheItem
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Scans the cache of the installed non-system apps off the main thread, then hands the list to
 * CacheListActivity. Where sizes can't be read it sends the plain review list.
 */
class CleanerActivity : AppCompatActivity(R.layout.activity_cleaner) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Thread {
            val apps = packageManager.getInstalledApplications(0)
                .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 && it.packageName != packageName }
            val sizes = cacheSizes(apps)
            val items = apps.mapIndexed { i, app ->
                CacheItem(app.packageName, app.loadLabel(packageManager).toString(), app.packageName, sizes?.get(i) ?: 0L)
            }
            runOnUiThread {
                startActivity(
                    Intent(this, CacheListActivity::class.java)
                        .putExtra(Config.CACHE_LIST, Cache(items))
                        .putExtra(Config.ALTERNATIVE_CACHE_LIST, sizes == null)
                )
                finish()
            }
        }.start()
    }

    /** Cache bytes per app, or null without usage access (from API 26) or when sizes can't be read. */
    private fun cacheSizes(apps: List<ApplicationInfo>): List<Long>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return try {
            apps.map { legacyCacheSize(it.packageName) }
        } catch (e: Exception) {
            null
        }
        val mode = (getSystemService(APP_OPS_SERVICE) as AppOpsManager)
            .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName)
        if (mode != AppOpsManager.MODE_ALLOWED) return null
        val stats = getSystemService(STORAGE_STATS_SERVICE) as StorageStatsManager
        return try {
            apps.map {
                try {
                    stats.queryStatsForPackage(StorageManager.UUID_DEFAULT, it.packageName, Process.myUserHandle()).cacheBytes
                } catch (e: PackageManager.NameNotFoundException) {
                    0L
                }
            }
        } catch (e: SecurityException) {
            null
        }
    }

    /** Below API 26 the platform reports a package's sizes to an observer (getPackageSizeInfo, GET_PACKAGE_SIZE). */
    private fun legacyCacheSize(pkg: String): Long {
        var size = 0L
        val done = CountDownLatch(1)
        PackageManager::class.java.getMethod("getPackageSizeInfo", String::class.java, IPackageStatsObserver::class.java)
            .invoke(packageManager, pkg, object : IPackageStatsObserver.Stub() {
                override fun onGetStatsCompleted(stats: PackageStats?, succeeded: Boolean) {
                    if (stats != null && succeeded) size = stats.cacheSize + stats.externalCacheSize
                    done.countDown()
                }
            })
        done.await(5, TimeUnit.SECONDS)
        return size
    }
}
