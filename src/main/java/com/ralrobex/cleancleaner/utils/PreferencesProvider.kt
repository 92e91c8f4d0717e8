/*
 * Keeps the app's settings in one private SharedPreferences file named after the package: battery
 * and cooling modes, notification and ad flags, a URI, a price text, two notification counters and
 * an A/B version. Every getter and setter opens that file through getInstance, and every setter
 * writes through edit. Each getInstance call also registers a change listener that sends battery
 * and cooling key changes to the callbacks stored by setBatteryModeListener and
 * setCoolingModeListener.
 */
package com.ralrobex.cleancleaner.utils

import android.content.Context
import android.content.SharedPreferences

import com.ralrobex.cleancleaner.App
import com.ralrobex.cleancleaner.ab.ABTestConfig

object PreferencesProvider {

    private const val BATTERY = "BATTERY_MODE"
    private const val COOLING = "COOLING_MODE"
    private const val NOTIFICATION = "NOTIFICATION_STATUS"
    private const val AD = "AD_STATUS"
    private const val PREFERENCE_URI = "PREFERENCE_URI"
    private const val PRICE_TAG = "PRICE_TAG"
    private const val DEF_PRICE = "279 RUB"
    private const val COUNT_NOTIFY = "COUNT_NOTIFY"
    private const val COUNT_NOTIFY_EVENING = "COUNT_NOTIFY_EVENING"

    fun getInstance(): SharedPreferences {
        val sp = App.instance.getSharedPreferences(App.instance.packageName + ".SharedPreferences", Context.MODE_PRIVATE)
        sp.registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener { _, k -> listener(k) })
        return sp
    }

    /**
     * Only the battery and cooling keys trigger a callback; changes to any other key are ignored.
     */
    internal fun listener(key: String) {
        when (key) {
            BATTERY -> batteryListener()
            COOLING -> coolingListener()
        }
    }

    /**
     * Runs the given puts on one editor and commits them with apply, which writes to disk in the
     * background.
     */
    private fun edit(put: SharedPreferences.Editor.() -> Unit): Unit? {
        val editor = getInstance().edit()
        editor.put()
        editor.apply()
        return Unit
    }

    /**
     * Reads "0" when no battery mode has been stored yet.
     */
    var batteryMode: String?
        get() = getInstance().getString(BATTERY, "0")
        set(mode) { edit { putString(BATTERY, mode) } }
    fun setBatteryModeListener(f: () -> Unit) {
        batteryListener = f
    }

    var coolingMode: String?
        get() = getInstance().getString(COOLING, "0")
        set(mode) { edit { putString(COOLING, mode) } }
    fun setCoolingModeListener(f: () -> Unit) {
        coolingListener = f
    }

    fun setNotificationStatus(isEnabled: Boolean) = edit { putBoolean(NOTIFICATION, isEnabled) }
    /**
     * Notifications count as off until a value is stored.
     */
    fun isNotificationEnabled(): Boolean = getInstance().getBoolean(NOTIFICATION, false)

    fun setADStatus(isEnabled: Boolean) = edit { putBoolean(AD, isEnabled) }
    /**
     * Ads count as on until a value is stored.
     */
    val isADEnabled: Boolean get() = getInstance().getBoolean(AD, true)

    var uri: String?
        get() = getInstance().getString(PREFERENCE_URI, null)
        set(uri) { edit { putString(PREFERENCE_URI, uri) } }

    fun setPrice(price: String) = edit { putString(PRICE_TAG, price) }

    fun getPrice(): String? = getInstance().getString(PRICE_TAG, DEF_PRICE)

    var notifyCount: Int?
        get() = getInstance().getInt(COUNT_NOTIFY, 0)
        set(count) { edit { putInt(COUNT_NOTIFY, count!!) } }

    var notifyEveningCount: Int?
        get() = getInstance().getInt(COUNT_NOTIFY_EVENING, 0)
        set(count) { edit { putInt(COUNT_NOTIFY_EVENING, count!!) } }

    fun setVer(ver: Int) = edit { putInt(ABTestConfig.SP_TAG, ver) }
    /**
     * Reads -1 when no version has been stored.
     */
    fun getVer(): Int? = getInstance().getInt(ABTestConfig.SP_TAG, -1)

    /**
     * Starts as a no-op, so a battery or cooling change before a callback is set does nothing.
     */
    private var batteryListener : () -> Unit = {}
    private var coolingListener : () -> Unit = {}
}
